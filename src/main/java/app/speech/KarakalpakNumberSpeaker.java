/*
 * Reuses the Uzbek number rules with the resource prefix kaa, so lookups become names such as
 * kaa_d5 and kaa_price.
 */
package app.speech;

import android.content.Context;

import currency.SoundPlayer;

public class KarakalpakNumberSpeaker extends UzbekNumberSpeaker {
  public KarakalpakNumberSpeaker(Context context, SoundPlayer options) {
    super(context, options);
  }

  @Override
  protected String getPrefix() {
    return "kaa";
  }
}
