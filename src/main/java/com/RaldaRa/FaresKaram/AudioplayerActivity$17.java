package com.RaldaRa.FaresKaram;

final class AudioplayerActivity$17 implements TrackInfoListener {
   final AudioplayerActivity audioplayer;
   final AudioItem item;

   AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audioplayer.removeDialog(3);
      AudioplayerActivity.access$5300(this.audioplayer);
      this.audioplayer.infoTitle = this.item.title;
      // A null info still opens dialog 2, with artist, album and year blanked so nothing stale
      // from an earlier track shows.
      if(info != null) {
         this.audioplayer.infoArtist = info.artist;
         this.audioplayer.infoAlbum = info.album;
         this.audioplayer.infoYear = info.year;
      } else {
         this.audioplayer.infoArtist = "";
         this.audioplayer.infoAlbum = "";
         this.audioplayer.infoYear = "";
      }

      // The comment is always cleared. Only title and URL come from the item.
      this.audioplayer.infoComment = "";
      this.audioplayer.infoUrl = this.item.url;
      AudioplayerActivity.access$5100(this.audioplayer);
      this.audioplayer.showingInfo = true;
      AudioplayerActivity.access$5500(this.audioplayer);
      this.audioplayer.showDialog(2);
   }
}
