/*
 * Fetches the country code list through GetCountryCodeListCommand and keeps it as one
 * "name:phoneCode" string per entry. The listener fills the static array and sets the loaded flag,
 * so getCodes returns null until the first successful fetch. isLoaded reports whether the latest
 * fetch succeeded.
 */
package sgt.o8app.main;

import java.util.List;
import java.util.Locale;

import parser.CountryCodeParser;
import app.util.Logger;
import sgt.utils.website.command.GetCountryCodeListCommand;
import sgt.utils.website.command.GetCountryCodeListCommand.CountryCodeListListener;

public class CountryCodes {

    private static String[] codes;
    private static boolean loaded;

    private static CountryCodeListListener callback = new CountryCodeListListener() {
        @Override
        public void onSuccess(List<CountryCodeParser.CountryCode> data) {

            codes = new String[data.size()];
            for (int i = 0; i < data.size(); i++) {
                // The format uses only arguments 1 and 3, so each string holds the name and the
                // phone code, and the code argument is not printed.
                codes[i] = String.format(Locale.getDefault(),
                        "%1$s:%3$s",
                        data.get(i).name,
                        data.get(i).code,
                        data.get(i).phoneCode);
            }
            loaded = true;
        }

        @Override
        public void onError(String message) {
            Logger.error("Get Country Code List error:\n" + message);
            // A failed fetch leaves codes as it was, so an array from an earlier success is still
            // returned.
            loaded = false;
        }
    };

    public static void fetch() {
        new GetCountryCodeListCommand(callback).execute();
    }

    public static String[] getCodes() {
        return codes;
    }

    public static boolean isLoaded() {
        return loaded;
    }

}
