/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257548$18 implements Runnable {
  final Radio257548 radio;
  
  Radio257548$18(Radio257548 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
