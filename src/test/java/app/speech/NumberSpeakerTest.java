package app.speech;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.App;

/** The spoken amounts, each language through the speaker that SoundPlayer picks for the "locale" setting. */
@RunWith(RobolectricTestRunner.class)
public class NumberSpeakerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private NumberPhrases speaker(String locale, String currency) {
        App.getDefaultPreferences().edit().putString("locale", locale).putString("currency", currency).apply();
        return new SoundPlayer(context).backend;
    }

    private List<Integer> clips(String... names) {
        List<Integer> ids = new ArrayList<>();
        for (String name : names) {
            int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            assertEquals(name, true, id != 0);
            ids.add(id);
        }
        return ids;
    }

    @Test
    public void russian() {
        NumberPhrases s = speaker("ru", "rur");
        assertEquals(clips("d1", "rubl"), s.getNumberPhrases(1));
        assertEquals(clips("d20", "d1", "rubl"), s.getNumberPhrases(21));
        assertEquals(clips("d100", "d12", "rubley"), s.getNumberPhrases(112));
        assertEquals(clips("d10", "rubley"), s.getNumberPhrases(10));
        assertEquals(clips("one", "tysacha", "d500", "rubley"), s.getNumberPhrases(1500));
        assertEquals(clips("two", "tysachi", "d300", "d40", "d5", "rubley"), s.getNumberPhrases(2345));
        assertEquals(clips("d15", "tysach", "d3", "rublya"), s.getNumberPhrases(15003.75));
        assertEquals(clips("d20", "d5", "tysach", "rubley"), s.getNumberPhrases(25000));
        assertEquals(clips("d20", "tysach", "rubley"), s.getNumberPhrases(20000));
        assertEquals(clips("d20", "two", "tysachi", "rubley"), s.getNumberPhrases(22000));
        assertEquals(clips("d100", "d20", "tysach", "rubley"), s.getNumberPhrases(120000));
        assertEquals(new ArrayList<>(), s.getNumberPhrases(0.5));
        assertEquals(clips("price", "thank"), List.of(s.getPriceRes(), s.getThankRes()));

        App.getDefaultPreferences().edit().putString("currency", "kzt").apply();
        assertEquals(clips("d5", "kzt"), s.getNumberPhrases(5));
        assertEquals(clips("price_kzt", "thank_kzt"), List.of(s.getPriceRes(), s.getThankRes()));
        App.getDefaultPreferences().edit().putString("currency", "amd").apply();
        assertEquals(clips("d3", "hy_drama"), s.getNumberPhrases(3));
        App.getDefaultPreferences().edit().putString("currency", "tjs").apply();
        assertEquals(clips("d11", "somoni"), s.getNumberPhrases(11));
    }

    @Test
    public void ukrainianSaysKopecksForAnyCurrency() {
        NumberPhrases s = speaker("uk", "uah");
        assertEquals(clips("uk_d7", "uk_griven", "uk_d5", "uk_kopeek"), s.getNumberPhrases(7.05));
        assertEquals(clips("uk_d20", "uk_odna", "uk_tysacha", "uk_d1", "uk_grivna"), s.getNumberPhrases(21001));
        assertEquals(clips("uk_d30", "uk_tisach", "uk_griven"), s.getNumberPhrases(30000));
        assertEquals(clips("uk_d100", "uk_d20", "uk_tisach", "uk_griven"), s.getNumberPhrases(120000));
        assertEquals(clips("uk_price"), List.of(s.getPriceRes()));
        App.getDefaultPreferences().edit().putString("currency", "rur").apply();
        assertEquals(clips("uk_dvi", "uk_tysachi", "uk_d20", "uk_d2", "uk_kopeiki"), s.getNumberPhrases(2000.22));
    }

    @Test
    public void english() {
        NumberPhrases s = speaker("en", "usd");
        assertEquals(clips("en_d2", "en_thousand", "en_d3", "en_hundred", "en_d40", "en_d5", "en_dollars"),
                s.getNumberPhrases(2345));
        assertEquals(clips("en_d20", "en_thousand", "en_dollars"), s.getNumberPhrases(20000));
        assertEquals(clips("en_d1", "en_dollar"), s.getNumberPhrases(1));
        assertEquals(clips("en_d1", "en_hundred", "en_d20", "en_thousand", "en_dollars"), s.getNumberPhrases(120000));
        App.getDefaultPreferences().edit().putString("currency", "eur").apply();
        assertEquals(clips("en_d12", "en_euros"), s.getNumberPhrases(12));
    }

    @Test
    public void armenianThousands() {
        NumberPhrases s = speaker("hy", "amd");
        assertEquals(clips("hy_d1000", "hy_dram"), s.getNumberPhrases(1000));
        assertEquals(clips("hy_d20", "hy_d1", "hy_d1000", "hy_dram"), s.getNumberPhrases(21000));
        assertEquals(clips("hy_d3", "hy_d1000", "hy_d3", "hy_d100", "hy_dram"), s.getNumberPhrases(3300));
        assertEquals(clips("hy_d1", "hy_d100", "hy_d20", "hy_d3", "hy_d1000", "hy_dram"), s.getNumberPhrases(123000));
    }

    @Test
    public void georgianSaysTetriEvenBelowOne() {
        NumberPhrases s = speaker("ka", "gel");
        assertEquals(clips("ka_d50", "ka_tetri"), s.getNumberPhrases(0.5));
        assertEquals(clips("ka_d12", "ka_lari", "ka_d30", "ka_d5", "ka_tetri"), s.getNumberPhrases(12.35));
        assertEquals(clips("ka_d1000", "ka_lari"), s.getNumberPhrases(1000));
        assertEquals(clips("ka_d20", "ka_d1000", "ka_d200", "ka_lari"), s.getNumberPhrases(20200));
        assertEquals(clips("ka_d100", "ka_d20", "ka_d1000", "ka_lari"), s.getNumberPhrases(120000));
        assertEquals(new ArrayList<>(), s.getNumberPhrases(0));
    }

    @Test
    public void hindiAlwaysSaysRupees() {
        NumberPhrases s = speaker("hi", "rur");
        assertEquals(clips("hi_d2", "hi_hadjar", "hi_d3", "hi_so", "hi_d45", "hi_ruppey"), s.getNumberPhrases(2345));
    }

    @Test
    public void uzbekAndKarakalpak() {
        NumberPhrases s = speaker("uz", "uzs");
        assertEquals(clips("uz_d30", "uz_d5", "uz_d1000", "uz_som"), s.getNumberPhrases(35000));
        assertEquals(clips("uz_d20", "uz_d1000", "uz_som"), s.getNumberPhrases(20000));
        assertEquals(clips("uz_d100", "uz_d50", "uz_d1000", "uz_som"), s.getNumberPhrases(150000));
        assertEquals(clips("uz_price"), List.of(s.getPriceRes()));
        assertEquals(clips("kaa_d1", "kaa_som"), speaker("kaa", "uzs").getNumberPhrases(1));
    }
}
