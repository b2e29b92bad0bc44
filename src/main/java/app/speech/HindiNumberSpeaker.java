/*
 * Speaks an amount in Hindi as the thousands count, the hundreds digit and the last two digits,
 * each as one recorded phrase. The list always ends with the rupee word, whatever the stored
 * currency. Phrases hi_d1 to hi_d99 fill phraseIds, so 2345 plays 2, thousand, 3, hundred, 45,
 * rupee.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.R;

public class HindiNumberSpeaker extends NumberSpeaker {
  public HindiNumberSpeaker(Context context, SoundPlayer options) {
    super(context, options);
  }

  @Override
  public Integer getPriceRes() {
    return R.raw.hi_price;
  }

  @Override
  public Integer getHelloRes() {
    return R.raw.hi_hello;
  }

  @Override
  public Integer getThankRes() {
    return R.raw.hi_happy;
  }

  @Override
  public List getNumberPhrases(double amount) {
    reloadCurrency();
    int n = (int) amount;
    List result = new ArrayList();
    if (n == 0) return result;

    int tens = n % 100;
    int hecta = (n % 1000) / 100;
    int kilo = n / 1000;
    if (kilo > 0) {

        result.add(getPhraseId(kilo));
        result.add(R.raw.hi_hadjar);

    }

    if (hecta > 0) {
      result.add(getPhraseId(hecta));
      result.add(R.raw.hi_so);
    }

    // The last two digits go out as one phrase because every value from 1 to 99 has its own
    // recording; 2300 adds nothing here.
    if (tens  > 0) {
      result.add(getPhraseId(tens ));
    }

    result.add(R.raw.hi_ruppey);

    return result;
  }

  @Override
  void loadNumberIds() {
    if (currency != null) {
      for (int number = 1; number <= 99; number++) {
        String resourcename = String.format("hi_d%d", number);
        int id = context.getResources().getIdentifier(resourcename, "raw", context.getPackageName());
        phraseIds.put(number, id);
      }
    }
  }
}
