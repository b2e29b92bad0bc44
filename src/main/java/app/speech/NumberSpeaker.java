/*
 * Default number speaker that turns an amount into an ordered list of raw sound resource ids, with
 * Russian-style thousand and ruble forms and words for tjs, kzt and amd. The constructor reads the
 * currency from the app's default preferences, defaulting to rur, then calls loadNumberIds to fill
 * phraseIds. getNumberPhrases rereads the currency each time before building the list. Subclasses
 * override loadNumberIds, getPrefix and the phrase methods while sharing getPhraseId, addHundreds
 * and getResourceId.
 */
package app.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public class NumberSpeaker implements NumberPhrases {
  SparseIntArray phraseIds = new SparseIntArray();
  /**
   * Default numbers whose recordings are looked up; a subclass may replace this array inside its
   * own loadNumberIds.
   */
  int[] numbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 30, 40, 50, 60, 70, 80, 90, 100,
      200, 300, 400, 500, 600, 700, 800, 900};
  String currency;
  final Context context;
  final SoundPlayer options;

  private SharedPreferences preferences;

  public NumberSpeaker(Context context, SoundPlayer options) {
    this.context = context;
    this.options = options;
    preferences = App.getDefaultPreferences();
    currency = preferences.getString("currency", "rur");
    // Called from the constructor, so a subclass override runs before that subclass's constructor
    // body and can rely only on the fields set here.
    loadNumberIds();
  }

  @Override
  public Integer getPriceRes() {
    return currency.equals("kzt") ? R.raw.price_kzt : R.raw.price;
  }

  @Override
  public Integer getHelloRes() {
    return R.raw.hello;
  }

  @Override
  public Integer getThankRes() {
    return currency.equals("kzt") ? R.raw.thank_kzt : R.raw.thank;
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
      // The tail of kilo picks the grammatical form of thousand: 10 to 19 take tysach, and 1 takes
      // one plus tysacha. 2 to 4 take tysachi, with a separate recording for two, and anything
      // else takes tysach. So 21000 gives 20, one, tysacha, and 120000 gives 100, 20, tysach.
      if ((kilo > 9) && (kilo < 20)) {
        result.add(getPhraseId(kilo));
        result.add(R.raw.tysach);
      } else if (kilo == 1) {
        result.add(R.raw.one);
        result.add(R.raw.tysacha);
      } else if ((kilo > 1) && (kilo < 5)) {
        if (kilo == 2) {
          result.add(R.raw.two);
        } else {
          result.add(getPhraseId(kilo));
        }

        result.add(R.raw.tysachi);
      } else {
        if (kilo > 0) result.add(getPhraseId(kilo));
        result.add(R.raw.tysach);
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
    if (currency.equals("tjs")) {

      result.add(R.raw.somoni);
    } else if (currency.equals("rur")) {
      // The ruble form follows the last two digits: 11 to 19 use rubley, a final 1 uses rubl, and
      // a final 2 to 4 uses rublya. So 21 gives rubl, 112 gives rubley and 23 gives rublya.
      if ((tens > 10) && (tens < 20)) {
        result.add(R.raw.rubley);
      } else if (units == 1) {
        result.add(R.raw.rubl);
      } else if ((units > 1) & (units < 5)) {
        result.add(R.raw.rublya);
      } else {
        result.add(R.raw.rubley);
      }
    } else if (currency.equals("kzt")) {

      result.add(R.raw.kzt);
    } else if (currency.equals("amd")) {
      if ((tens > 10) && (tens < 20)) {
        result.add(R.raw.hy_dramov);
      } else if (units == 1) {
        result.add(R.raw.hy_dram);
      } else if ((units > 1) & (units < 5)) {
        result.add(R.raw.hy_drama);
      } else {
        result.add(R.raw.hy_dramov);
      }
    }

    return result;
  }

  protected String getPrefix() {
    return "";
  }

  Integer getPhraseId(int n) {
    // SparseIntArray returns 0 for a number with no loaded id.
    return phraseIds.get(n);
  }

  /**
   * Adds the hundreds phrase of a count of thousands, for example 100 for 120 of 120000, and
   * returns the rest below 100.
   */
  int addHundreds(List result, int kilo) {
    if (kilo > 99) {
      result.add(getPhraseId((kilo / 100) * 100));
    }
    return kilo % 100;
  }

  void loadNumberIds() {

    if (currency != null) {
      for (int number : numbers) {
        // With an empty prefix the names are d1, d2 and so on, while a prefix such as uk_ gives
        // uk_d1.
        String resourcename = String.format("%sd%d%s", getPrefix(), number, "");
        int id = context.getResources().getIdentifier(resourcename, "raw", context.getPackageName());
        phraseIds.put(number, id);
      }
    }
  }

  int getResourceId(String resourcename) {
    return context.getResources().getIdentifier(resourcename, "raw", context.getPackageName());
  }

  public void reloadCurrency() {
    currency = preferences.getString("currency", "rur");
  }
}
