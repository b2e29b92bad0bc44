package app.io;

import java.util.Locale;

public abstract class StringUtils {
  public static String toLowerCaseEnglish(String s) {
    // Null becomes "". A fixed locale avoids locale-specific case rules.
    return null != s ? s.toLowerCase(Locale.ENGLISH) : "";
  }

  public static String normalize(String value) {
    return toLowerCaseEnglish(value).trim();
  }
}
