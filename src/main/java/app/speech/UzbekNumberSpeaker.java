/*
 * Uzbek number speaker whose every resource name is built from getPrefix plus an underscore, so a
 * subclass can swap the whole recording set by overriding the prefix alone. Greeting, price and
 * thanks ids are looked up by name on each call. The som word is added for currency uzs.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import currency.SoundPlayer;

public class UzbekNumberSpeaker extends NumberSpeaker {
  public UzbekNumberSpeaker(Context context, SoundPlayer options) {
    super(context, options);
  }

  @Override
  public Integer getPriceRes() {
    return getResourceId(String.format("%s_price", getPrefix()));
  }

  @Override
  public Integer getHelloRes() {
    return getResourceId(String.format("%s_hello", getPrefix()));
  }

    @Override
    public Integer getThankRes() {
        return getResourceId(String.format("%s_thank", getPrefix()));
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

    // A thousand count of 1 is just the thousand sound. Larger counts speak their hundreds, tens
    // and units first, so 25000 gives 20, 5, thousand.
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
      result.add(getResourceId(String.format("%s_d1000", getPrefix())));
    }

    // Hundreds use whole-hundred recordings, so 300 is one phrase.
    if (hecta > 0) {
      result.add(getPhraseId(hecta * 100));
    }

    if (deca >= 2) {
      result.add(getPhraseId(deca * 10));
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
    if (currency.equals("uzs")) {
      result.add(getResourceId(String.format("%s_som", getPrefix())));
      return result;
    }
    return result;
  }

  @Override
  protected String getPrefix() {
    return "uz";
  }

  @Override
  void loadNumberIds() {
    // Replaces the base naming, which has no underscore, with prefix_dN such as uz_d5.
    if (currency != null) {
      numbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 30, 40, 50, 60, 70, 80,
          90, 100, 200, 300, 400, 500, 600, 700, 800, 900};
      for (int number : numbers) {
        String resourcename = String.format("%s_d%d", getPrefix(), number);
        int id = getResourceId(resourcename);
        phraseIds.put(number, id);
      }
    }
  }
}
