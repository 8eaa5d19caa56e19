package com.RaldaRa.FaresKaram;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
   final AudioplayerActivity audioplayer;

   AudioplayerActivity$19(AudioplayerActivity audioplayer) {
      this.audioplayer = audioplayer;
   }

   @Override
   public final void run() {
      // Removes dialog 3 first so it does not stay open behind the toast.
      this.audioplayer.removeDialog(3);
      Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
   }
}
