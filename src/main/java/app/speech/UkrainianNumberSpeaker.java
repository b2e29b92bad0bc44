/*
 * Ukrainian variant of the base speaker: it uses the same group-by-group reading, with uk_
 * recordings for the forms of one and two thousand. It adds hryvnia forms when the currency is
 * uah, and a spoken kopeck part. Its ids come from the base loadNumberIds with prefix uk_,
 * including single phrases for whole hundreds. A whole part of 0 returns an empty list before any
 * kopecks are considered.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.R;

public class UkrainianNumberSpeaker extends NumberSpeaker {
  public UkrainianNumberSpeaker(Context context, SoundPlayer options) {
    super(context, options);
  }

  @Override
  public Integer getPriceRes() {
    return R.raw.uk_price;
  }

  @Override
  public Integer getHelloRes() {
    return R.raw.uk_hello;
  }

  @Override
  public Integer getThankRes() {
    return R.raw.uk_thank;
  }

  @Override
  public List getNumberPhrases(double amount) {
    reloadCurrency();
    int n = (int) amount;
    List result = new ArrayList();
    if (n == 0) return result;

    int units = n % 10;
    int tens = n % 100;
    int deca = tens / 10;
    int hecta = (n % 1000) / 100;
    int kilo = n / 1000;
    if (kilo > 0) {
      kilo = addHundreds(result, kilo);
      if (kilo > 19) {
        int kilo2 = (kilo / 10) * 10;
        result.add(getPhraseId(kilo2));
        kilo = kilo % 10;
      }

      // Thousand forms: 10 to 19 end with uk_tisach, 1 becomes uk_odna uk_tysacha, and 2 to 4 take
      // uk_tysachi, with uk_dvi for two. Other tails take uk_tisach, so 3000 gives 3, uk_tysachi.
      if ((kilo > 9) && (kilo < 20)) {
        result.add(getPhraseId(kilo));
        result.add(R.raw.uk_tisach);
      } else if (kilo == 1) {
        result.add(R.raw.uk_odna);
        result.add(R.raw.uk_tysacha);
      } else if ((kilo > 1) && (kilo < 5)) {
        if (kilo == 2) {
          result.add(R.raw.uk_dvi);
        } else {
          result.add(getPhraseId(kilo));
        }

        result.add(R.raw.uk_tysachi);
      } else {
        if (kilo > 0) result.add(getPhraseId(kilo));
        result.add(R.raw.uk_tisach);
      }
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
        result.add(getPhraseId(deca * 10));
      }
    } else if (units > 0) {
      result.add(getPhraseId(units));
    }
    if (currency.equals("uah")) {
      // A final 1 outside 11 to 19 is the only case that uses uk_grivna; every other whole amount
      // takes uk_griven.
      if ((tens > 10) && (tens < 20)) {
        result.add(R.raw.uk_griven);
      } else if (units == 1) {
        result.add(R.raw.uk_grivna);
      } else if ((units < 5) & (units > 1)) {
        result.add(R.raw.uk_griven);
      } else {
        result.add(R.raw.uk_griven);
      }
    }
    // Kopecks are the rounded hundredths minus the whole part. For 3.21 that is 321 minus 300, so
    // 21, spoken as 20, 1, uk_kopeika.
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
      // Kopeck forms use the kopeck value itself: 11 to 19 take uk_kopeek, a final 1 takes
      // uk_kopeika, a final 2 to 4 takes uk_kopeiki, and anything else takes uk_kopeek.
      if ((kop > 10) && (kop < 20)) {
        result.add(R.raw.uk_kopeek);
      } else if (units == 1) {
        result.add(R.raw.uk_kopeika);
      } else if ((units > 1) & (units < 5)) {
        result.add(R.raw.uk_kopeiki);
      } else {
        result.add(R.raw.uk_kopeek);
      }
    }

    return result;
  }

  @Override
  protected String getPrefix() {
    return "uk_";
  }
}
