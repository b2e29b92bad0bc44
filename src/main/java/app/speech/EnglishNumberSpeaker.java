/*
 * Produces the English sound resource ids for a whole amount, reading thousands, hundreds, tens
 * and units in turn and appending dollar or euro words by the stored currency. Numbers come from
 * en_d1 to en_d90 in phraseIds, so a hundred is spoken as a digit plus the hundred sound. The
 * currency is reread from preferences on each call.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.R;

public class EnglishNumberSpeaker extends NumberSpeaker {
  public EnglishNumberSpeaker(Context context, SoundPlayer options) {
    super(context, options);
  }

  @Override
  public Integer getPriceRes() {
    return R.raw.en_price;
  }

  @Override
  public Integer getHelloRes() {
    return R.raw.en_hello;
  }

  @Override
  public Integer getThankRes() {
    return R.raw.en_thank;
  }

  @Override
  public List getNumberPhrases(double amount) {
    reloadCurrency();
    List result = new ArrayList();
    int n = (int) amount;
    if (n == 0) return result;

    int units = n % 10;
    int tens = n % 100;
    int deca = tens / 10;
    int hecta = (n % 1000) / 100;
    int kilo = n / 1000;
    // Example 115000: kilo 115 gives 1 and hundred and leaves 15, spoken as one phrase, then
    // thousand. 1234 gives 1, thousand, 2, hundred, 30, 4.
    if (kilo > 0) {
      if (kilo > 99) {
        result.add(getPhraseId(kilo / 100));
        result.add(R.raw.en_hundred);
        kilo = kilo % 100;
      }
      if (kilo > 19) {
        int kilo2 = (kilo / 10) * 10;
        result.add(getPhraseId(kilo2));
        kilo = kilo % 10;
      }
      if (kilo > 0) result.add(getPhraseId(kilo));
      result.add(R.raw.en_thousand);
    }

    if (hecta > 0) {
      result.add(getPhraseId(hecta));
      result.add(R.raw.en_hundred);
    }

    if (deca >= 2) {
      int deca2 = deca * 10;
      result.add(getPhraseId(deca2));
      if (units > 0) {
        result.add(getPhraseId(units));
      }
    } else if (deca >= 1) {
      // Eleven to nineteen have their own phrase, while ten takes the deca * 10 path.
      if ((tens > 10) && (tens < 20)) {
        result.add(getPhraseId(tens));
      } else {
        result.add(getPhraseId(deca * 10));
      }
    } else if (units > 0) {
      result.add(getPhraseId(units));
    }

    // The plural applies to every whole amount above 1, so 1 dollar but 2 or 1001 dollars. Other
    // currencies add no word.
    if (currency.equals("usd")) {
      if (n > 1) {
        result.add(R.raw.en_dollars);
      } else {

        result.add(R.raw.en_dollar);
      }
    }
    if (currency.equals("eur")) {
      if (n > 1) {
        result.add(R.raw.en_euros);
      } else {

        result.add(R.raw.en_euro);
      }
    }
    return result;
  }

  @Override
  void loadNumberIds() {
    if (currency != null) {
      numbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 30, 40, 50, 60, 70, 80, 90};
      for (int number : numbers) {
        String resourcename = String.format("en_d%d", number);
        int id = context.getResources().getIdentifier(resourcename, "raw", context.getPackageName());
        phraseIds.put(number, id);
      }
    }
  }
}
