/*
 * Downloads the app configuration in the background when a network is available and caches it in
 * ActiveAndroid tables and settings. BackgroundDownload saves the category-sorting flag, merges
 * the server's categories into the Category table, and downloads the product catalogue again when
 * the table is empty, has never been synced, or was synced at least a whole day ago. A product
 * download replaces every stored product. The context sits in a static field set by
 * loadConfiguration, which saveProducts and the task read, so loadConfiguration must run first. A
 * change of device language wipes stored products and categories, so both load again.
 */
package co.uk.elletix.helpers;

import android.content.Context;
import android.os.AsyncTask;

import co.uk.elletix.data.WhiskService;
import co.uk.elletix.models.configuration.ConfigurationResponse;
import co.uk.elletix.models.products.Category;
import co.uk.elletix.models.products.PrefetchResponse;
import co.uk.elletix.models.products.Product;
import co.uk.elletix.util.Util;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConfigurationHelper {
    /**
     * Shared by every call and set only when loadConfiguration finds a network.
     */
    private static Context cxt;

    public static void loadConfiguration(Context cxt) {
        if (Util.isOnline(cxt)) {
            ConfigurationHelper.cxt = cxt;
            new BackgroundDownload().execute();
        }
    }


    /**
     * An empty table gets the incoming list plus the built-ins. Otherwise categories with matching
     * uuids get a new text, colour and order, and new uuids are inserted. Stored categories that
     * are missing from the incoming list are kept. Errors are logged and not rethrown.
     */
    static void saveConfigurationCategories(ArrayList<Category> categoryArrayList, Context cxt) {
        try {
            String lang = Locale.getDefault().getLanguage();
            Crashlytics.setString("last_language", lang);
            String savedLang = SettingsHelper.getInstance(cxt).getString("configLastLang");
            // For example, with "en" saved and a device now set to "fr", both tables are cleared
            // and "fr" is stored. The empty tables then lead to the defaults being created and the
            // products being downloaded.
            if (!savedLang.equals(lang)) {
                new Delete().from(Product.class).execute();
                new Delete().from(Category.class).execute();
                SettingsHelper.getInstance(cxt).saveString("configLastLang", Locale.getDefault().getLanguage());
            }


            if (new Select().from(Category.class).count() == 0) {
                //Create the default ones
                CategoryHelper.addInternalCategoriesToList(categoryArrayList, cxt);
                // The built-ins are appended to the caller's list, so one transaction saves the
                // server and built-in categories together. If any save throws, ending the
                // transaction without marking it successful rolls all of them back.
                ActiveAndroid.beginTransaction();
                try {
                    for (Category category : categoryArrayList) {
                        category.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            } else {
                //Update them
                HashMap<String, Category> categoryHashMap = CategoryHelper.getCategoryHashMap(cxt);
                // The table is not empty here, so the map holds only stored categories and no
                // built-in fallbacks.
                for (Category category : categoryArrayList) {
                    if (categoryHashMap.containsKey(category.uuid)) {
                        Category existingCategory = categoryHashMap.get(category.uuid);
                        existingCategory.text = category.text;
                        existingCategory.colour = category.colour;
                        existingCategory.order = category.order;
                        existingCategory.save();
                    } else {
                        category.save();
                    }
                }
            }
        } catch (Exception e) {
            ExHelper.log(1, "Configuration Load - Save Categories", e);
        }
    }


    static void saveProducts(ArrayList<Product> productArrayList) {
        try {
            // Products are deleted outside the transaction. If an insert later fails, the table is
            // left empty, which makes the next run download the products again.
            new Delete().from(Product.class).execute();
            HashMap<String, Category> categoryHashMap = CategoryHelper.getCategoryHashMap(cxt);
            ActiveAndroid.beginTransaction();
            try {
                for (Product product : productArrayList) {
                    if (product.categoryAnalysisContainer != null) {
                        // The analysis status is copied first. It is cleared again when no stored
                        // category matches the analysed uuid, so categorised is never left set
                        // with a null category.
                        product.categorised = product.categoryAnalysisContainer.status;
                        if (product.hasCategory()) {
                            product.category = categoryHashMap.get(product.categoryAnalysisContainer.categoryAnalysis.category.uuid);
                        }
                        if (product.category == null) {
                            product.categorised = null;
                        }
                        if (product.categoryAnalysisContainer.categoryAnalysis != null) {
                            // When an analysis is present, the product takes its uuid from the
                            // analysed product.
                            product.uuid = product.categoryAnalysisContainer.categoryAnalysis.product.uuid;
                        }
                    }
                    product.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
            // Reached only when every insert completes, so a failed load is not recorded as a
            // sync.
            Calendar c = Calendar.getInstance();
            long millis = c.getTimeInMillis();
            SettingsHelper.getInstance(cxt).saveLong("configLastProductSync", millis);

        } catch (Exception e) {
            ExHelper.log(1, "Configuration Load - Save Products", e);
        }
    }

    /**
     * Calls getConfig and getProducts directly on the background thread. Any failure is logged,
     * and whatever was saved before it stays saved.
     */
    private static class BackgroundDownload extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                ConfigurationResponse configurationResponse = WhiskService.getInstance(cxt).getConfig();
                SettingsHelper.getInstance(cxt).saveBoolean("sortCatEnabled", configurationResponse.categoryBasedSorting.enabled);
                Crashlytics.setBool("category_mode_enabled", configurationResponse.categoryBasedSorting.enabled);
                saveConfigurationCategories(configurationResponse.categoryBasedSorting.categories, cxt);
                Boolean downloadProducts = false;
                if (new Select().from(Product.class).count() == 0) {
                    downloadProducts = true;
                } else {
                    //Check if we need to re-download
                    long lastSync = SettingsHelper.getInstance(cxt).getLong("configLastProductSync");
                    if (lastSync == 0) {
                        downloadProducts = true;
                    } else {
                        //Work out difference between now and last sync
                        Calendar nowCal = Calendar.getInstance();
                        long diffInMs = nowCal.getTimeInMillis() - lastSync;
                        // toDays truncates, so a download needs at least 24 hours since the last
                        // sync: 23 hours gives 0 and skips it, while 25 hours gives 1 and
                        // downloads. A clock set back gives a negative value and skips it.
                        long diffIndays = TimeUnit.MILLISECONDS.toDays(diffInMs);
                        if (diffIndays > 0L) {
                            downloadProducts = true;
                        }
                    }
                }

                if (downloadProducts) {
                    PrefetchResponse prefetchResponse = WhiskService.getInstance(cxt).getProducts();
                    saveProducts(prefetchResponse.products);
                }
            } catch (Exception e) {
                ExHelper.log(1, "Configuration Load", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
