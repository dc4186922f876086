/*
 * Holds a process-wide singleton catalog of phone-numbering countries taken from libphonenumber.
 * init starts a background CountryCodesReader. The reader builds a list of every supported region
 * sorted by localized name, plus maps keyed by calling code and by region code. Its onPostExecute
 * then publishes these into the singleton's fields on the main thread, sets the initialized flag
 * and notifies weakly held StateListeners. Before the first read finishes, getCountries and both
 * map getters return null; removeInstance cancels a running read and drops the singleton.
 */
package com.belmedex.client.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class CountryCode {
    private static final String LOG_TAG = "CountryCode";
    
    /**
     * Null until the first read finishes; each completed read then replaces all three collections
     * together.
     */
    private ArrayList<Country> mCountries;
    private HashMap<Integer, Country> mCountryCodes;
    private HashMap<String, Country> mRegions;
    private CountryCodesReader mReader;
    /**
     * Set true on completion even when reading the regions failed and the maps are left null.
     */
    private boolean mIsInitialized = false;
    
    public static final String COUNTRY_NAME = "country_name";
    public static final String COUNTRY_CODE = "country_code";
    public static final String COUNTRY_REGION = "country_region";
    public static final String NATIONAL_NUMBER = "national_number";
    public static final String COUNTRY_LOCALIZED_NAME = "country_localized_name";
    
    private static CountryCode sInstance;
    
    /**
     * Weak references keep registration from holding listeners alive; cleared references are
     * skipped when notifying.
     */
    private ArrayList<WeakReference<StateListener>> mListeners = 
            new ArrayList<WeakReference<StateListener>>();
    
    private CountryCode() {
        
    }
    
    public static class Country {
        public String localizedName;
        public String region;
        public String name;
        public int code;
        
        public void dump() {
            Log.d(LOG_TAG, region + ":" + localizedName + "(" + name + "): +" + code);
        }
    }
    
    private static final Object sSync = new Object();
    
    /**
     * Lazily creates the single instance under sSync so that concurrent callers share one.
     */
    public static CountryCode getInstance() {
        synchronized (sSync) {
            if (sInstance == null) {
                sInstance = new CountryCode();
            }
            return sInstance;
        }
    }
    
    /**
     * cancel(true) stops a pending read so its onPostExecute never publishes into the dropped
     * instance; a later getInstance creates a fresh, uninitialized one.
     */
    public static void removeInstance() {
        synchronized (sSync) {
            if (sInstance.mReader != null) {
                sInstance.mReader.cancel(true);
            }
            sInstance = null;
        }
    }
    
    public boolean isInitialized() {
    	return mIsInitialized;
    }
    
    /**
     * Removing first keeps a listener from being registered twice.
     */
    public void addListener(StateListener listener) {
        removeListener(listener);
        mListeners.add(new WeakReference<StateListener>(listener));
    }
    
    public void removeListener(StateListener listener) {
        for (WeakReference<StateListener> reference : mListeners) {
            if (reference == null || reference.get() == null ) continue;
            if (reference.get().equals(listener)) {
               mListeners.remove(reference);
               // Returning right after the removal keeps the for-each from advancing over the
               // modified list.
               return;
            }
        }
    }
    
    public interface StateListener {
        void onDataReadEnd();
    };
    
    public ArrayList<Country> getCountries() {
        return mCountries;
    }
    
    public HashMap<Integer, Country> getCodesMap() {
        return mCountryCodes;
    }
    
    public HashMap<String, Country> getRegionsMap() {
        return mRegions;
    }
    
    /**
     * Builds a fresh entry for the default locale's region; the calling code is 0 when
     * libphonenumber does not know that region.
     */
    public Country getCurrentCountryInfo() {
        Country info = new Country();
        info.region = Locale.getDefault().getCountry();
        info.code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(info.region);
        info.localizedName = Locale.getDefault().getDisplayCountry();
        info.name = new Locale("", info.region).getDisplayCountry(Locale.US);
        return info;
    }
    
    /**
     * Starts a read only when none is running, so a call during a read does nothing, while a call
     * after completion reads again.
     */
    public void init() {
        if (mReader == null) {
        	mIsInitialized = false;
            mReader = new CountryCodesReader();
            mReader.execute();
        }
    }
    
    /**
     * Both strings must parse as integers; non-numeric input is logged and reported as invalid.
     */
    public boolean isNumberValid(String code, String number) {
        try {
            Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber().setCountryCode(Integer.parseInt(code))
                    .setNationalNumber(Long.parseLong(number));
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.isValidNumber(phoneNumber);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        return false;
    }
    
    private class CountryCodesReader extends AsyncTask<Void, Void, Void> {

        private ArrayList<Country> mAllCountries;
        private HashMap<Integer, Country> mCodes;
        private HashMap<String, Country> mAllRegions;

        @Override
        protected Void doInBackground(Void... params) {
            // Created before the try so that onPostExecute always has a list to copy, even when
            // reading throws part-way.
            mAllCountries = new ArrayList<Country>();
            try {
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                Set<String> regions = util.getSupportedRegions();
                for (String region : regions) {
                    Country country = new Country();
                    country.region = region;
                    country.localizedName = new Locale("", region).getDisplayCountry();
                    country.name = new Locale("", region).getDisplayCountry(Locale.US);
                    country.code = util.getCountryCodeForRegion(region);
                    mAllCountries.add(country);
                }
                // The comparator orders by localizedName, so the list follows the device language.
                Collections.sort(mAllCountries, new CountriesComparator());
          
                // CODES
                mCodes = new HashMap<Integer, Country>();
                mAllRegions = new HashMap<String, Country>();
                for (Country country : mAllCountries) {
                    if (country != null) {
                        // Several regions can share a calling code; put overwrites, so the code
                        // map keeps the last such region in sorted order.
                        mCodes.put(country.code, country);
                        mAllRegions.put(country.region, country);
                    }
                }
              } catch (NoSuchMethodError e) {
            } catch (Exception e) {
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so the fields are replaced and listeners are
            // called there.
            CountryCode.this.mCountries = new ArrayList<Country>();
            CountryCode.this.mCountries.addAll(mAllCountries);
            CountryCode.this.mCountryCodes = mCodes;
            CountryCode.this.mRegions = mAllRegions;
            CountryCode.this.mReader = null;
            CountryCode.this.mIsInitialized = true;
            synchronized (CountryCode.this.mListeners) {
                // A copy is walked: a listener may remove itself from mListeners in onDataReadEnd.
                for (WeakReference<StateListener> reference : new ArrayList<WeakReference<StateListener>>(CountryCode.this.mListeners)) {
                    if (reference != null && reference.get() != null) {
                        reference.get().onDataReadEnd();
                    }
                }
            }
        }
    }
    

    public static class CountriesComparator implements Comparator<Country> {

        @Override
        public int compare(Country lhs, Country rhs) {
            // Nulls compare as equal, and String.compareTo orders by character code rather than by
            // locale collation rules.
            if (lhs == null || rhs == null) return 0;
            if (lhs.localizedName == null || rhs.localizedName == null) return 0;
            return lhs.localizedName.compareTo(rhs.localizedName);
        }
        
    }
}
