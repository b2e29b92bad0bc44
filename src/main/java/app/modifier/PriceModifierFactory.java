package app.modifier;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client54_deliveio.model.PriceModifier;

/**
 * The order's discounts and bonuses as a list of one modifier, which the order may add to.
 */
public abstract class PriceModifierFactory {
    public static List<PriceModifier> of(PriceModifier modifier) {
        List<PriceModifier> list = new ArrayList<>();
        list.add(modifier);
        return list;
    }
}
