package com.RaldaRa.FaresKaram;

final class AudioplayerActivity$18 implements Runnable {
   final AudioplayerActivity audioplayer;
   final AudioItem item;

   AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only title and URL, and blanks every other field so nothing from a
      // previous track remains.
      this.audioplayer.removeDialog(3);
      AudioplayerActivity.access$5300(this.audioplayer);
      AudioplayerActivity.access$5500(this.audioplayer);
      this.audioplayer.infoTitle = this.item.title;
      this.audioplayer.infoArtist = "";
      this.audioplayer.infoAlbum = "";
      this.audioplayer.infoYear = "";
      this.audioplayer.infoComment = "";
      this.audioplayer.infoUrl = this.item.url;
      AudioplayerActivity.access$5100(this.audioplayer);
      this.audioplayer.showingInfo = true;
      this.audioplayer.showDialog(2);
   }
}
