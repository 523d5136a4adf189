/*
 * Builds the exchange-rate request, tagged with the installation id, and turns the reply into one
 * RateQuote per currency. The reply nests a JSON string under exchangeRate that holds a base
 * currency and a rates object, which parseExchangeRates unpacks.
 */
package bravevex.lonicera.request.exchange;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bravevex.lonicera.model.RateQuote;
import bravevex.lonicera.api.BaseRequest;
import bravevex.lonicera.util2.InstallationId;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRateRequest extends BaseRequest<List<RateQuote>> {

    public ExchangeRateRequest(Context context) {
        putParam("installationId", InstallationId.getInstallationId(context));
    }

    @Override
    public List<RateQuote> parseContent(int resultCode, Object data) throws JSONException {
        return parseExchangeRates(resultCode, data);
    }

    public List<RateQuote> parseExchangeRates(int resultCode, Object data) throws JSONException {
        List<RateQuote> quotes = null;

        if (resultCode == 200 && data != null && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            if (!json.has("exchangeRate")) {
                return null;
            }

            String exchangeRate = json.optString("exchangeRate");
            // A missing or empty exchangeRate, a missing rates object, or an empty base all give
            // null rather than an empty list.
            if (TextUtils.isEmpty(exchangeRate)) {
                return null;
            }

            // The exchangeRate value is itself JSON text and must be parsed again before base and
            // rates can be read.
            json = new JSONObject(exchangeRate);
            if (!json.has("rates")) {
                return null;
            }
            String base = json.optString("base");//币种标签，如CNY或者USD
            if (TextUtils.isEmpty(base)) {
                return null;
            }
            JSONObject ratesObj = json.getJSONObject("rates");
            quotes = new ArrayList<>();
            Iterator<String> iterator = ratesObj.keys();
            while (iterator.hasNext()) {
                String currencyTag = iterator.next();
                // Each key of rates becomes one quote. For base CNY and rates {"USD":0.14}, the
                // list holds RateQuote(CNY, USD, 0.14); a non-numeric rate becomes 0.
                double amount = ratesObj.optDouble(currencyTag, 0);
                RateQuote model = new RateQuote(base, currencyTag, amount);
                quotes.add(model);
            }
        }

        return quotes;
    }


    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String getBaseUrl() {
        return bravevex.lonicera.api.ServerAddress.url("https://service.ledger.example:14909/exchangeRate");
    }


    @Override
    public String getPath() {
        return "/exchangerate/getall";
    }
}
