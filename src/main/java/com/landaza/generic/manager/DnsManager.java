package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Object that will query a DNS in order to get TXT records and their associated URLs
 */
public class DnsManager {
    private final static int retryCount = 10;
    private static DnsManager instance = null;

    private static Map<String, String> cache = new HashMap<>();
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";




    private DnsManager() {
    }


    public static DnsManager getInstance(){
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Find URLs from a DNS
     * @param context the context needed to refresh the DNS resolvers
     * @param finalUrlKey the wished key from the DNS found
     * @param callback the callback that will be called once the DNS request finished
     */
    public void findUrlFromDns(Context context, final String finalUrlKey, final GetUrlCallback callback) {
        // look for url name in cache

        Boolean hasFoundValueInCache = false;
        // check if this finalUrlKey has a correspondance in cache
        if (!TextUtils.isEmpty(cache.get(finalUrlKey))) {
            hasFoundValueInCache = true;
            callback.onUrlFound(cache.get(finalUrlKey));

        }
        final Boolean captureFinalHasFoundValueInCache = hasFoundValueInCache;

        // find real url from this key, and keep result in callbacks
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dataMap) {
                if (dataMap.containsKey(finalUrlKey) && !TextUtils.isEmpty(dataMap.get(finalUrlKey))) {
                    updateCache(dataMap);

                    // if the value was found in cache, the callback has already been called
                    if (!captureFinalHasFoundValueInCache) {
                        callback.onUrlFound(dataMap.get(finalUrlKey));
                    }

                } else {
                    if (!captureFinalHasFoundValueInCache) {
                        // check if the error is network or server side
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, finalUrlKey, "txt-records.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }

                }
            }
        };


        // refresh the cache
        new DnsSpotifyAsyncTask(refreshDnsCallback)
                .execute(new Pair<Context, String>(context, "txt-records.example"));

    }

    /**
     * Pre-fill the cache with the default URLs. The aim is to have fast request for known default values
     */
    private static void addDefaultUrlsToCache() {
        Map<String,String> dataMap = new HashMap<>();
        // pre-fill default data values
        dataMap.put(ACCOUNT_CREATION_URL,"http://www.portal.example/login_site.php#creation?webViewMode=1");
        dataMap.put(SERVER_API_URL, "http://www.portal.example/gestion/api/v1");
        dataMap.put(SERVER_URL,"http://www.portal.example/");
        dataMap.put(SERVER_API_URL_ANONYMOUS,"http://www.portal.example/gestion/api/v1.1");
        dataMap.put(FORGET_PASSWORD_URL,"http://www.portal.example/oublie_login.php?webViewMode=1");
        dataMap.put(MEY_CLUB_URL,"http://www.portal.example/meyclub_autoconnect.php");
        dataMap.put(MY_ACCOUNT_URL,"http://www.portal.example/page.php?id=-200");
        updateCache(dataMap);
    }

    private static void updateCache(Map<String, String> dataMap) {
        // put the new values in the cached map, keeping the keys that they lack
        cache.putAll(dataMap);
    }


    /**
     * Object responsible for the DNS queries
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String,String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String,String> doInBackground(Pair<Context, String>... dataSource) {
            // Get a list of keyRecords for a given domain.
            String domain = dataSource[0].second;
            if (domain == null) {
                return new HashMap<>();
            }
            // query the TXT records of the domain
            List<String> records = lookupForTXT(dataSource[0].first,domain, retryCount);
            if(records == null) return new HashMap<>();
            // parse records ("key|value") to create the keyRecords map
            Map<String,String> keyRecordsMap = new HashMap<>();
            for(String record: records) {
                String cleanedRecord = record.replace("\"","");
                String[] keyRecordsArray = cleanedRecord.split("\\|");
                if (keyRecordsArray.length < 1){
                    Log.e("DNS", "Incorrect record format : " + record);
                } else {
                    if (keyRecordsArray.length < 2) {
                        keyRecordsMap.put(keyRecordsArray[0], "");
                    } else {
                        keyRecordsMap.put(keyRecordsArray[0], keyRecordsArray[1]);
                    }
                }
            }
            return keyRecordsMap;
        }

        @Override
        protected void onPostExecute(Map<String,String> keyRecordsMap) {
            super.onPostExecute(keyRecordsMap);
            mRefreshDnsCallback.onRefreshFinished(keyRecordsMap);
        }

        /**
         * Method that will recursively query a domain until it receives an answer, or runs out of retries
         *
         * @param domain the domain to query
         * @param retries number of retries before failing
         * @return the list of keyRecords found
         */
        private List<String> lookupForTXT(Context context,
                String domain, int retries) {
            Log.i("DNS","performLookup for " + domain);
            if (domain.length() <= 3) {
                Log.e("DNS","error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> data = new ArrayList<>();

            Lookup lookup;
            Cache mycache = new Cache();
            try {
                lookup = new Lookup(domain, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                simpleResolver.setTCP(true);

                lookup.setCache(mycache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);

                Record[] records = lookup.run();

                if (records != null) {
                    Log.i("DNS","Number of records found: " + records.length);

                    for (Record record: records) {
                        Log.i("DNS",record.rdataToString());
                        data.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS","TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS","Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS","UnknownException: " + e.getMessage());
            }

            mycache.clearCache();

            if (data.isEmpty() && retries > 0) {
                return lookupForTXT(context,domain, retries - 1);
            }
            return data;
        }
    }


}
