/*
 * Models one product option group, meaning a name, a type, a list of option strings and an
 * optional chosen index, and parses it from JSON. productVariantsFrom builds each variant through
 * productVariantFrom, which reads name, type and options and, when a defaultOption is given,
 * resolves it to an index by case-insensitive match. getSelectedIndex retries that resolution
 * lazily, getChosenOptionName maps the index back to its string, and getDictionary exports the
 * choice for a variant that passes isValid.
 */
package com.renravel.sdk.common.tos;

import android.text.TextUtils;

import com.renravel.sdk.core.MbLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductVariant implements Serializable
{
    /**
     * Kept fixed so serialized variants inside a serialized Product stay readable.
     */
    private static final long serialVersionUID = -5506471818682709925L;

    private static final Class<?> clazz = ProductVariant.class;
    
    private String name;
    private List<String> options;
    private String type; // Enum text, image, color
    /**
     * Index into options; null means nothing is chosen yet.
     */
    private Integer selectedIndex;  // Selected option
    private String defaultOption;
    
    public ProductVariant() {}
    
    public ProductVariant(String nameStr, String typeStr, Integer selectedIndexInteger, List<String> optionsStrings, String defaultOptionStr)
    {
        name = nameStr;                // Must have
        type = typeStr;                // Must have
        selectedIndex = selectedIndexInteger; // Could be null
        options = optionsStrings;   // Must have
        defaultOption = defaultOptionStr;
    }

    public String getName() 
    {
        return name;    
    }
    
    private void setName(String nameValue)
    {
        name = nameValue;
    }

    public List<String> getOptions() 
    { 
        return options; 
    }

    /**
     * Replaces options with a new list; if reading an element fails, the entries read before it
     * are kept.
     */
    private void setOptions(JSONArray optionsArr) 
    { 
        options = new ArrayList<String>();
        
        try{
	        for (int i = 0; i < optionsArr.length() ; ++i)
	        {
				String option =  optionsArr.getString(i);
	            options.add(option);
	        }
        }catch(JSONException e) {
        	MbLog.e(clazz, "setOptions", "Exception occurred. options: " + optionsArr, e);
        }
    }    
    
    private void setType(String typeValue)
    {
        type = typeValue;
    }

    public Integer getSelectedIndex()
    {
    	// Resolves defaultOption lazily, so a variant that has only a default still reports an
    	// index; if no option matches, the index stays null and each call logs the miss again.
    	if(this.selectedIndex == null) {
    		if(defaultOption != null) {
    			setSelectedIndexByOption(defaultOption);
    		}
    	}
    	
        return selectedIndex;
    }
    
    private static ProductVariant productVariantFrom(JSONObject JSON)
    {
    	// Reads go in the order name, type, options, defaultOption; a JSONException stops at the
    	// failing key and the partly filled variant is still returned, e.g. a missing "options"
    	// leaves options null, which Product.removeVariantsCompletelyIfBadlyDefined then rejects.
    	ProductVariant variant = new ProductVariant();
		try {
			variant.setName(JSON.getString("name"));
			variant.setType(JSON.getString("type"));

			JSONArray optionsAsJsonArray = JSON.getJSONArray("options");
			variant.setOptions(optionsAsJsonArray);
			
			if(JSON.has("defaultOption")) {
				variant.defaultOption = JSON.getString("defaultOption");
				variant.setSelectedIndexByOption(variant.defaultOption);
			}
		} catch(JSONException e) {
			MbLog.e(clazz, "productVariantFrom", "Exception occurred. JSON :" + JSON, e);
		}
		
        return variant;
    }
    
    /**
     * Get name of selected variant or null if did not select anything
     * @return the selected option, or null
     */
    public String getChosenOptionName() {
    	// Goes through getSelectedIndex, so a pending default is applied here before the option is
    	// looked up.
    	String result = null;
    	Integer chosenIndex = getSelectedIndex();
    	if(chosenIndex != null) {
    		result = options.get(chosenIndex);
    	}
    	
    	return result;
    }

	/**
	 * Case-insensitive, and the first match wins; an unmatched name clears any earlier selection
	 * to null. options and optionName must be non-null. e.g. options [S, M, L] and "m" give index
	 * 1.
	 */
	public void setSelectedIndexByOption(final String optionName) {
		Integer selectedIndex = null;
		for (int i = 0; i < options.size(); i++) {
			String tempOption = options.get(i);
			if (optionName.equalsIgnoreCase(tempOption)) {
				selectedIndex = i;
				break;
			}
		}

		if(selectedIndex == null) {
			MbLog.e(clazz, "setSelectedIndexByOption", "Did not find option. Looked for: " + optionName + "  ,  all options: " + options);
		}

		this.selectedIndex = selectedIndex;
	}

	/**
	 * A JSONException stops the loop and returns the variants built so far; a non-object element
	 * raises ClassCastException, which is not caught here.
	 */
	public static ArrayList<ProductVariant> productVariantsFrom(JSONArray array)
    {
        ArrayList<ProductVariant> variants = new ArrayList<ProductVariant>();
        try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = (JSONObject) array.get(i);
				ProductVariant variant = productVariantFrom(obj);
				variants.add(variant);
			}
        }catch(JSONException e) {
        	MbLog.e(clazz, ".productVariantsFrom", "Exception occurred. array: " + array, e);
        }
        
        return variants;
    }
    
    private boolean isValid()
    {
    	// Requires a non-empty name, a known type and at least one option.
    	boolean result = !TextUtils.isEmpty(name) && isTypeIsValid() && (options != null) && (options.size() > 0);
        return result;
    }

	private boolean isTypeIsValid() {
		// "text" matches in any case, "image" and "color" only in lower case.
		boolean result = !TextUtils.isEmpty(type) && ( type.equalsIgnoreCase("text") || type.equals("image") || type.equals("color"));

		return result;
	}

	/**
	 * Reads the selectedIndex field directly, so an unresolved default is not applied here; a
	 * variant with no index gives null, as an invalid one does. Example: options [S, M, L] with
	 * index 1 gives value "M" and index "1".
	 */
	public Map<String, String> getDictionary()
    {
    	Map<String, String> values;
    	if(!isValid() || selectedIndex == null) {
    		values = null;
    	}
    	else {
    		values = new HashMap<String, String>();    		
    		String selectedOption = options.get(selectedIndex);
    		values.put("value", selectedOption);
    		values.put("index", "" + selectedIndex);
    	}
        
        return values;
    }

	public String getDefaultOption() {
		return defaultOption;
	}

	public void setSelectedIndex(Integer selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public boolean equals(Object o) {
		// Compares name, options, type and selectedIndex but not defaultOption; name, options and
		// type must be non-null on this instance.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ProductVariant that = (ProductVariant) o;

		if (!name.equals(that.name)) return false;
		if (!options.equals(that.options)) return false;
		if (!type.equals(that.type)) return false;
		return !(selectedIndex != null ? !selectedIndex.equals(that.selectedIndex) : that.selectedIndex != null);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals so equal variants hash alike; name, options and type must
		// be non-null.
		int result = name.hashCode();
		result = 31 * result + options.hashCode();
		result = 31 * result + type.hashCode();
		result = 31 * result + (selectedIndex != null ? selectedIndex.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ProductVariant{" +
				"name='" + name + '\'' +
				", options=" + options +
				", type='" + type + '\'' +
				", selectedIndex=" + selectedIndex +
				'}';
	}
}
