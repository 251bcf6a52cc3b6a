package com.mivorio.dev413647.app938445;

/**
 * Holds the AudioItem of one metadata request so it can be passed back together with the loaded
 * track.
 */
final class Audio535595$16 implements ShoutcastMetadataTask.DialogResultListener {
  final Audio535595 outer;
  final AudioItem item;

  Audio535595$16(Audio535595 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onShoutcastInfo(MediaTrack track) {
    outer.showTrackInfo(item, track);
  }

  @Override
  public final void onDialogResult(String message, int code) {
    // Only the messages for codes -3 and -1 are kept: the stream URI, whose server gave no status
    // page
    if(code == -3 || code == -1) {
      // Overwrites any earlier message; other codes leave the previous message in place.
      outer.lastBadHtml = message;
    }

  }
}
