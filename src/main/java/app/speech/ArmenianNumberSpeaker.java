/*
 * Turns a whole amount into an ordered list of Armenian sound resource ids, built from thousands
 * down to units. Digit ids come from the hy_d1 to hy_d90 resources loaded into the shared
 * phraseIds map. Hundreds are spoken as a digit followed by the hundred sound, and the dram word
 * is appended only while the stored currency is amd.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.R;

public class ArmenianNumberSpeaker extends NumberSpeaker {

  public ArmenianNumberSpeaker(Context context, SoundPlayer options) {
    super(context, options);
  }

  @Override
  public Integer getPriceRes() {
    return R.raw.hy_price;
  }

  @Override
  public Integer getHelloRes() {
    return R.raw.hy_hello;
  }

  @Override
  public Integer getThankRes() {
    return R.raw.hy_thank;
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
    // Example 345000: kilo 345 gives 3 and hundred and leaves 45, which gives 40 and 5, then
    // thousand. split records whether tens were spoken before kilo is cut to its last digit.
    if (kilo > 0) {
      boolean split = kilo > 19;
      if (kilo >= 100) {
        result.add(getPhraseId(kilo / 100));
        result.add(R.raw.hy_d100);
        kilo = kilo % 100;
      }
      if (kilo > 19) {
        int kilo2 = (kilo / 10) * 10;
        result.add(getPhraseId(kilo2));
        kilo = kilo % 10;
      }
      // One thousand is the thousand sound alone, with no digit before it; 21000 keeps its 1.
      if (kilo > 1 || (split && kilo == 1)) result.add(getPhraseId(kilo));
      result.add(R.raw.hy_d1000);
    }

    if (hecta > 0) {
      result.add(getPhraseId(hecta));
      result.add(R.raw.hy_d100);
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

    if (currency.equals("amd")) {
      result.add(R.raw.hy_dram);
    }
    return result;
  }

  @Override
  void loadNumberIds() {
    // Runs from the base constructor. The number list replaces the base one, so no ids for 100 to
    // 900 are loaded here.
    if (currency != null) {
      numbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 30, 40, 50, 60, 70, 80, 90};
      for (int number : numbers) {
        String resourcename = String.format("hy_d%d", number);
        int id = context.getResources().getIdentifier(resourcename, "raw", context.getPackageName());
        phraseIds.put(number, id);
      }
    }
  }
}
