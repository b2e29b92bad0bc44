/*
 * Contract for mapping the greeting, price, thanks and amounts to sound resource ids.
 */
package app.speech;

import java.util.List;

public interface NumberPhrases {
  Integer getPriceRes();

  Integer getHelloRes();

  Integer getThankRes();

  List getNumberPhrases(double number);
}
