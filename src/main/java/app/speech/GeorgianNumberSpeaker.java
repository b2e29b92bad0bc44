/*
 * Builds the Georgian sound sequence for an amount, including its fractional tetri, using ka_d
 * resources for 1 to 90 and for whole hundreds. A thousand count of 1 is spoken as the thousand
 * sound alone, while larger counts go through addHundreds and the tens and units rules first. The
 * lari word is added only when a whole part was spoken and the currency is gel, and the fraction
 * then follows with its own tetri word.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.R;

public class GeorgianNumberSpeaker extends NumberSpeaker implements NumberPhrases {
  public GeorgianNumberSpeaker(Context context, SoundPlayer options) {
    super(context, options);
  }

  @Override
  public Integer getPriceRes() {
    return R.raw.ka_price;
  }

  @Override
  public Integer getHelloRes() {
    return R.raw.ka_hello;
  }

  @Override
  public Integer getThankRes() {
    return R.raw.ka_thank;
  }

  @Override
  public List getNumberPhrases(double amount) {
    reloadCurrency();
    List result = new ArrayList();
    // The check uses the raw amount, not its whole part, so 0.5 still proceeds: it gives no whole
    // phrases and no lari, then 50 and tetri.
    if (amount == 0) return result;

    int n = (int) amount;

    int units = n % 10;
    int tens = n % 100;
    int deca = tens / 10;
    int hecta = (n % 1000) / 100;
    int kilo = n / 1000;
    if (kilo > 0) {
      if (kilo > 1) {
        kilo = addHundreds(result, kilo);
        if (kilo > 19) {
          int kilo2 = (kilo / 10) * 10;
          result.add(getPhraseId(kilo2));
          kilo = kilo % 10;
        }

        if (kilo > 0) result.add(getPhraseId(kilo));
      }
      result.add(R.raw.ka_d1000);
    }

    if (hecta > 0) {
      int hecta2 = hecta * 100;
      result.add(getPhraseId(hecta2));
    }

    if (deca >= 2) {
      int deca2 = deca * 10;
      result.add(getPhraseId(deca2));
      if (units > 0) {
        result.add(getPhraseId(units));
      }
    } else if (deca >= 1) {
      if ((tens > 10) && (tens < 20)) {
        result.add(getPhraseId(tens));
      } else {
        int deca2 = deca * 10;
        result.add(getPhraseId(deca2));
      }
    } else if (units > 0) {
      result.add(getPhraseId(units));
    }
    if (result.size() > 0 && currency.equals("gel")) {

      result.add(R.raw.ka_lari);
    }
    // Tetri come from rounding the amount times 100 and removing the whole part. For 12.35 that is
    // 1235 minus 1200, so 35, spoken as 30, 5, tetri.
    int kop = (int) (Math.round(amount * 100) - (n * 100));
    if (kop > 0) {
      units = kop % 10;
      deca = (kop % 100) / 10;
      if (deca >= 2) {
        int deca2 = deca * 10;
        result.add(getPhraseId(deca2));
        if (units > 0) {
          result.add(getPhraseId(units));
        }
      } else if (deca >= 1) {
        if ((kop > 10) && (kop < 20)) {
          result.add(getPhraseId(kop));
        } else {
          result.add(getPhraseId(deca * 10));
        }
      } else if (units > 0) {
        result.add(getPhraseId(units));
      }

      result.add(R.raw.ka_tetri);
    }

    return result;
  }

  @Override
  void loadNumberIds() {
    if (currency != null) {
      // Includes 100 to 900 because hundreds, and hundreds of thousands, are spoken as single
      // phrases here.
      numbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900};
      for (int number : numbers) {
        String resourcename = String.format("ka_d%d", number);
        int id = context.getResources().getIdentifier(resourcename, "raw", context.getPackageName());
        phraseIds.put(number, id);
      }
    }
  }
}
