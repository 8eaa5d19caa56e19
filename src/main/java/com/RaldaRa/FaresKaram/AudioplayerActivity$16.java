package com.RaldaRa.FaresKaram;

final class AudioplayerActivity$16 implements TrackLoader.Callback {
   final AudioplayerActivity audioplayer;
   final AudioItem item;

   AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadedTrack track) {
      AudioplayerActivity.access$3300(this.audioplayer, this.item, track);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message. Other codes leave loadErrorMessage unchanged.
      if(code == -3 || code == -1) {
         this.audioplayer.loadErrorMessage = message;
      }

   }
}
