/*
 * Turns the pipe-delimited list of managed SKUs read through PropertiesHelper into one boolean per
 * product, then uses those flags to split generic in-app purchase types into managed or unmanaged
 * ones. The PropertiesHelper overload falls back to all-false flags when the key has no value.
 * adjustTypes relies on every list being index-aligned with the products list.
 */
package com.nordanix.plugins.ainapppurchase.utils;

import com.nordanix.plugins.ainapppurchase.IAPType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Miscellaneous utilities.
 */
public class MiscUtils {
    public static final String IAP_MANAGED_ITEMS_KEY = "IAP_MANAGED_ITEMS";

    /**
     * Maps the SKUs from the "managed items" properties to the given products.
     * <p/>
     * SKUs are lowercased to allow for case-insensitive comparisons.
     *
     * @param properties propertiesHelper
     * @param products   as returned by the billing service
     * @return "managed" ("true" or "false") flags
     */
    public static List<Boolean> mapManagedSKUs(PropertiesHelper properties, List<String> products) {
        String propertiesValue;
        List<Boolean> managed;

        // getProperty returns null when the key is absent and also when the file is missing,
        // unreadable or not decryptable, so in all those cases every product counts as unmanaged.
        propertiesValue = properties.getProperty(IAP_MANAGED_ITEMS_KEY);
        if (propertiesValue == null) {
            managed = new ArrayList<Boolean>(products.size());
            for (int i = 0, ii = products.size(); i < ii; i++) {
                managed.add(false);
            }
        } else {
            managed = mapManagedSKUs(propertiesValue, products);
        }
        return managed;
    }

    /**
     * See {@link #mapManagedSKUs(PropertiesHelper, List)}.
     *
     * @param propertiesValue list of pipe delimited "managed" product SKUs
     * @param products        as returned by the billing service
     * @return "managed" ("true" or "false") flags
     */
    public static List<Boolean> mapManagedSKUs(String propertiesValue, List<String> products) {
        String[] propertiesTokens;
        Set<String> propertiesSet;
        List<Boolean> managed;

        // split takes a regular expression, so the pipe has to be escaped, and it drops trailing
        // empty tokens: "Gold|Silver|" gives the two tokens Gold and Silver.
        propertiesTokens = propertiesValue.split("\\|");
        propertiesSet = new HashSet<String>(propertiesTokens.length);
        for (String item : propertiesTokens) {
            // Duplicate SKUs collapse into one set entry, and the fixed English locale keeps
            // lowercasing independent of the device locale.
            propertiesSet.add(item.toLowerCase(Locale.ENGLISH));
        }
        managed = new ArrayList<Boolean>(products.size());
        for (String item : products) {
            // Lowercasing this side too makes the match case-insensitive, so the property "Gold"
            // matches the product "GOLD".
            item = item.toLowerCase(Locale.ENGLISH);
            // One flag is added per product in product order, so a product listed twice gets two
            // equal flags.
            managed.add(propertiesSet.contains(item));
        }

        return managed;
    }

    /**
     * Adjust the provided "in app purchase" types according the information loaded from internal properties.
     *
     * @param properties    propertiesHelper
     * @param products      as returned by the billing service
     * @param genericTypes  generic types
     * @return adjusted types
     */
    public static List<IAPType> adjustTypes(PropertiesHelper properties, List<String> products, List<IAPType> genericTypes) {
        List<Boolean> managed;
        int itemsCount;
        List<IAPType> types;
        IAPType type;

        managed = mapManagedSKUs(properties, products);
        itemsCount = products.size();
        types = new ArrayList<IAPType>(itemsCount);
        // genericTypes needs at least as many entries as products, or get throws
        // IndexOutOfBoundsException; any extra entries are ignored.
        for (int i = 0; i < itemsCount; i++) {
            type = genericTypes.get(i);
            // Only the generic INAPPPURCHASE type is refined, and every other type passes through
            // unchanged.
            if (type == IAPType.INAPPPURCHASE) {
                type = managed.get(i) ? IAPType.INAPPPURCHASE_MANAGED : IAPType.INAPPPURCHASE_UNMANAGED;
            }
            types.add(type);
        }

        return types;
    }
}
