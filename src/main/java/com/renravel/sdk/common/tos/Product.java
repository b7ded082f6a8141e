/*
 * Holds a shop product and builds it from server JSON. productFrom reads each known key by hand
 * into a new instance. It hands variants to ProductVariant.productVariantsFrom, media to
 * MediaAsset, and countries and affiliates to Gson through MbGson, then drops all variants if any
 * of them is malformed. productsFrom applies productFrom across an array and skips entries that
 * fail. Price helpers turn amounts into display strings with the stored currency symbol,
 * calcHowManyProductsLeft combines the stock limit and the per-user limit, and dictionary and
 * getVariantsDictionary flatten the product and its chosen variant options into maps.
 */
package com.renravel.sdk.common.tos;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.model.Contributor;
import com.renravel.sdk.model.MediaAsset;
import com.renravel.sdk.networking.MbGson;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable
{
    /**
     * Kept fixed so Java-serialized products stay readable; changing it makes earlier serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = -5646840928619579022L;

    /**
     * Passed to MbLog as the source class of logged parse errors.
     */
    private static final Class<?> clazz = Product.class;

    public int            identifier;                              // Use this to identify the object
    private int          sku;

    /**
     * Gson maps the "title" key here, the same key productFrom reads and dictionary writes for the
     * name.
     */
    @SerializedName(value="title")
    private String       name;                                    // Actual product name
    private String       brand;                                   // Product brand name

    private List<ProductVariant>      variants;                   // Product variants

    public String       description;                              // Product description

    public String       currencyCode;

    public double       originalPrice;
    /**
     * Boxed so a missing price stays null; getFormattedPrice then returns null and isFreeProduct
     * treats it as zero.
     */
    public Double       sellPrice;
    public Double       shippingPrice;

    public boolean      isSelfPickupEnabled;
    public String       pickupNotes;

    private String       currencySymbol;
    public String       deliveryNote;        // A note for receiver
    
    /**
     * Zero means no per-user cap, because calcHowManyProductsLeft applies it only when nonzero.
     */
    @SerializedName(value="quantityLimit")
    private int userQuantityLimit; // limit for a specific user

	/**
	 * When false, calcHowManyProductsLeft ignores quantityForSale and quantitySold entirely.
	 */
	@SerializedName(value="enableQuantityLimit")
	private boolean enableProductQuantityLimit;

	@SerializedName(value="quantityForSale")
	private int productQuantityLimitForSale; // The limit of total number of products user can buy

	@SerializedName(value="quantitySold")
	private int productQuantitySold;

	/**
	 * Stays null when productFrom finds no readable "countries" array; getProductCountry needs at
	 * least one entry here.
	 */
	@SerializedName(value="countries")
    private List<ProductCountry> productCountries;
    private Double        rating;
    private Integer      votes;
    
    private List<Affiliate> affiliates;
    
    private boolean isSnapture;
    
    private MediaAsset irAsset;
    
    public List<MediaAsset> mediaAssets;
    
    @SerializedName(value="link")
    private String snaptureUrl;
    private int snapsCount; //How many snaps were taken from the product
    private int linkClicksCount; //How many times the snapture url was clicked 
    
    private Contributor contributor;

    /**
     * Leaves variants null; getVariantsDictionary and getVariantByName need a list set before they
     * are called.
     */
    public Product() {
        
    }

    /**
     * Always creates a variants list, empty when variantSingle is null, so a hand-built product
     * can be iterated without a null check; quantityLimit becomes the per-user limit.
     */
    public Product(int identifier, int sku, String nameStr, String brandStr, String descriptionStr, String currencyCodeStr,
                   double originalPriceDouble, Double sellPriceDouble, Double shippingPriceDouble, String currencySymbolStr,
                   String deliveryNoteStr, ProductVariant variantSingle, int quantityLimit)
    {
        this.identifier = identifier;
        this.sku = sku;

        this.name = nameStr;
        this.brand = brandStr;
        this.description = descriptionStr;

        this.currencyCode = currencyCodeStr;

        this.originalPrice = originalPriceDouble;
        this.sellPrice = sellPriceDouble;
        this.shippingPrice = shippingPriceDouble;
        
        this.currencySymbol = currencySymbolStr;

        this.deliveryNote = deliveryNoteStr;

        this.userQuantityLimit = quantityLimit;
        
        variants = new ArrayList<ProductVariant>();
        if (variantSingle != null)
        {
            this.variants.add(variantSingle);
        }
    }
    
    public List<ProductVariant> getProductVariants()
    {
        return variants;
    }
    
    
    /**
     * Keeps source order. An element that is not an object is logged and skipped, and one that
     * productFrom rejects is dropped, so the result can be shorter than the array but holds no
     * nulls.
     */
    public static ArrayList<Product> productsFrom(JSONArray array)    {
        ArrayList<Product> products = new ArrayList<Product>();
        for (int i = 0, count = array.length(); i < count; i++){
        	Product p = null;
        	try{
                JSONObject obj = array.getJSONObject(i);
                if (obj != null){
                    	p = productFrom(obj);
                }
        	}
        	catch(JSONException e){
            	MbLog.e(clazz, "productsFrom", "Exception occurred. array: " + array, e);
        	}

        	if(p != null) {
				products.add(p);
        	}
        }
        
        return products;
    }
    
	/**
	 * @param JSON the product as JSON
	 * @return Product - null if there is something wrong with the JSON
	 */
    public static Product productFrom(JSONObject JSON)
    {
        Product product = null;
        if (JSON != null)
        {
            // Fields are filled one key at a time. Any JSONException from a strict read, such as a
            // missing "id" when "identifier" is absent or a "contributor" without "nickname",
            // discards the whole product.
            product = new Product();
            try{
                if (JSON.has("title") && !JSON.isNull("title")) 
                {
                	product.name = JSON.getString("title");
                }

                // getString gives the text "null" for this check to compare against, so a value
                // whose string form is "null" leaves brand unset.
                if (JSON.has("brand") && !JSON.getString("brand").equals("null")){
                	product.brand = JSON.getString("brand");
                }

                // Falls back to sellerName only when brand is absent, null-like or empty; e.g.
                // brand "" with a non-empty sellerName takes the seller name.
                if ((product.brand == null || product.brand.isEmpty()) && JSON.has("sellerName") && !JSON.getString("sellerName").equals("null"))
                {
                    product.brand = JSON.getString("sellerName");
                }

                if (JSON.has("description") && !JSON.isNull("description")){
                	product.description = JSON.getString("description");
                }

                if (JSON.has("originalPrice") && !JSON.isNull("originalPrice")){
                	product.originalPrice = JSON.getDouble("originalPrice");
                }

                if (JSON.has("sellPrice") && !JSON.isNull("sellPrice"))
                {
                	product.sellPrice = JSON.getDouble("sellPrice");
                }

                if (JSON.has("currencyCode"))
                {
                	product.currencyCode = JSON.getString("currencyCode");
                }
                if (JSON.has("currencySymbol"))
                {
                    product.currencySymbol = JSON.getString("currencySymbol");
                }
                if (JSON.has("shippingPrice") && !JSON.isNull("shippingPrice")){
                	product.shippingPrice = JSON.getDouble("shippingPrice");
                }
                if (JSON.has("isSelfPickupEnabled")){
                	product.isSelfPickupEnabled = JSON.getBoolean("isSelfPickupEnabled");
                }
                if (JSON.has("pickupNotes")){
                	product.pickupNotes = JSON.getString("pickupNotes");
                }
                
                
                if (JSON.has("mediaAssets")){
                	product.mediaAssets = MediaAsset.mediaAssetsFrom(JSON.getJSONArray("mediaAssets"));
                }

                // Identifier - 'identifier' OR 'id'
                if (JSON.has("identifier")){
                	product.identifier = JSON.getInt("identifier"); 
                }
                else {
                	// Throws when neither key exists, which ends parsing and makes productFrom
                	// return null.
                	product.identifier = JSON.getInt("id");
                }

                if (JSON.has("deliveryNote") && !JSON.isNull("deliveryNote")){
                	product.deliveryNote = JSON.optString("deliveryNote");
				}

                // Product variants
                if (JSON.has("variants"))
                {
                	// Preset to an empty list so a failure inside the inner try leaves variants
                	// empty rather than null; that catch takes any Exception, so a bad variant
                	// never voids the product.
                	product.variants = new ArrayList<ProductVariant>();
                    try
                    {
                        JSONArray variantsAsJson = JSON.getJSONArray("variants");
                        product.variants = ProductVariant.productVariantsFrom(variantsAsJson);
                    }
                    catch(Exception e)
                    {
                    	MbLog.e(clazz, "productFrom", "Exception occurred while parsing variants. json: " + JSON, e);
                    }
                }
                
                if (JSON.has("sku")){
                	product.sku = JSON.getInt("sku");
                }
                if (JSON.has("quantityLimit")){
               	 	product.userQuantityLimit = JSON.getInt("quantityLimit");
                }
				if (JSON.has("quantityForSale")){
					product.productQuantityLimitForSale = JSON.getInt("quantityForSale");
				}
				if (JSON.has("quantitySold")){
					product.productQuantitySold = JSON.getInt("quantitySold");
				}
				if (JSON.has("enableQuantityLimit")){
					product.enableProductQuantityLimit = JSON.getBoolean("enableQuantityLimit");
				}
               
				if (JSON.has("isSnapture")){
					product.isSnapture = JSON.getBoolean("isSnapture");
				}
				
				// Both helpers catch their own JSONException, so a missing "countries" or
				// "affiliates" array leaves that list null without failing the product.
				setCountryFromJson(JSON, product);
				setAffiliatesFromJson(JSON, product);
				
				
				if (JSON.has("rating")){
					product.rating = JSON.getDouble("rating");
				}
				
				if (JSON.has("votes")){
					product.votes = JSON.getInt("votes");
				}
				if(JSON.has("contributor")) {
					JSONObject consumerJsonObject = JSON.getJSONObject("contributor");
					// All three contributor keys use strict getters; a missing one fails the whole
					// product.
					int id = consumerJsonObject.getInt("id");
					String identifier = consumerJsonObject.getString("identifier");
					String nickname = consumerJsonObject.getString("nickname");
					product.contributor = new Contributor(id, identifier, nickname);
				}
				if (JSON.has("irAsset")){
					JSONObject irAssetJsonObject = JSON.getJSONObject("irAsset");
					MediaAsset irAsset = MediaAsset.mediaAssetFrom(irAssetJsonObject);
					product.irAsset = irAsset;
				}
				
				if (JSON.has("link")){
					product.snaptureUrl = JSON.getString("link");
				}
				// Both counters default to 0 when their key is absent.
				if (JSON.has("snapsCount")){
					product.snapsCount = JSON.getInt("snapsCount");
				}
				else {
					product.snapsCount = 0;
				}
				if (JSON.has("linkClicksCount")){
					product.linkClicksCount = JSON.getInt("linkClicksCount");
				}
				else {
					product.linkClicksCount = 0;
				}
            }catch(JSONException e) {
            	MbLog.e(clazz, "productFrom", "Exception occurred: JSON: " + JSON, e);
            	product = null;
            }
            
            if(product != null) {
            	product.removeVariantsCompletelyIfBadlyDefined(); // Default to no variants if variants is bad (it is used in places that do not test for variants like checkout) 
            }
        }

        return product;
    }

	/**
	 * Turns the "countries" array back into text and lets Gson map it to ProductCountry objects;
	 * the TypeToken supplies the generic list type, which is erased at runtime. Only JSONException
	 * is caught here.
	 */
	private static void setCountryFromJson(final JSONObject JSON, final Product product) {
		try {
			JSONArray countriesAsJson = JSON.getJSONArray("countries");
			String countriesAsJsonStr = countriesAsJson.toString();

			Type collectionType = new TypeToken<List<ProductCountry>>() {
			}.getType();
			List<ProductCountry> productCountries = MbGson.gson.fromJson(countriesAsJsonStr, collectionType);
			product.setProductCountries(productCountries);
		}catch(JSONException e) {
			MbLog.e(clazz, "setCountryFromJson", "Error parsing countries from json: " + JSON, e);
		}
	}

	/**
	 * Same text round trip as setCountryFromJson, for the "affiliates" key and the Affiliate type.
	 */
	private static void setAffiliatesFromJson(final JSONObject JSON, final Product product) {
		try {
			JSONArray affilatedAsJson = JSON.getJSONArray("affiliates");
			String affiliatesAsJsonStr = affilatedAsJson.toString();

			Type collectionType = new TypeToken<List<Affiliate>>() {
			}.getType();
			List<Affiliate> affiliates = MbGson.gson.fromJson(affiliatesAsJsonStr, collectionType);
			product.setAffiliates(affiliates);
		}catch(JSONException e) {
			MbLog.e(clazz, "setAffiliatesFromJson", "Error parsing affiliates from json: " + JSON, e);
		}
	}

	/**
	 * One null variant, or one variant with null or empty options, replaces the whole list with an
	 * empty one instead of removing just that entry; e.g. [Size{S,M}, Color{}] becomes []. A null
	 * list stays null.
	 */
	public void removeVariantsCompletelyIfBadlyDefined() {
		if(variants != null) {
			for (ProductVariant productVaraint : variants) {
				if (productVaraint == null) {
					variants = new ArrayList<ProductVariant>(); // Drop all variants
					break;
				} else {
					List<String> options = productVaraint.getOptions();
					if ((options == null) || options.size() < 1) {
						variants = new ArrayList<ProductVariant>(); // Drop all variants
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads the states of the first country, so it carries getProductCountry's precondition.
	 */
	public List<String> getProductCountryStates() {
		ProductCountry productCountry = getProductCountry(); //TODO -- add support for multiple countries
		List<String> result = productCountry.getStates();
		return result;
	}

	/**
	 * Requires productCountries to be non-null and non-empty, otherwise get(0) throws; entries
	 * after the first are not read.
	 */
	public ProductCountry getProductCountry() {
		ProductCountry result = productCountries.get(0); //TODO -- add support for multiple countries
		return result;
	}

	public String getProductCountryName() {
		ProductCountry productCountry = getProductCountry();
		String result = productCountry.getName();
		return result;
	}

	public String getName()
    {
        return name;
    }

    public String getBrand()
    {
        return brand;
    }

    public int getSku()
    {
        return sku;
    }

    public String getCurrencySymbol()
    {
        return currencySymbol;
    }

    /**
     * A null sellPrice gives null and an empty symbol gives "-", as decided in getFormattedPrice.
     */
    public String getSellFormattedPrice()
    {
       return getFormattedPrice(this.sellPrice, this.currencySymbol);
    }

    public String getShippingFormattedPrice()
    {
       return getFormattedPrice(this.shippingPrice, this.currencySymbol);
    }

    public Double getShippingPrice()
    {
        return this.shippingPrice;
    }
    
    public boolean isSelfPickupEnabled() {
    	return this.isSelfPickupEnabled;
    }
    
    public String getPickupNotes() {
    	return this.pickupNotes;
    }
    
    public void setPickupNotes(String pickupNotesStr) {
    	this.pickupNotes = pickupNotesStr;
    }

    
    /**
     * The primitive is autoboxed, so this overload never reaches the null-price branch.
     */
    public String getFormattedPrice(double price) {
        return getFormattedPrice(price, this.currencySymbol);
    }
    
    /**
     * Whole amounts drop decimals, others get exactly two, grouped in threes with the default
     * locale's separators; in a US locale 1234.0 with "$" gives "$1,234" and 1234.5 gives
     * "$1,234.50". The symbol is checked first, so any non-null price with an empty symbol yields
     * "-".
     */
    public static String getFormattedPrice(Double price, String currencySymbol)
    {
        String formattedPrice;
        if (price == null){
        	formattedPrice = null; // Free of charge
        }
        else {
			if (TextUtils.isEmpty(currencySymbol)){
				formattedPrice = "-";
			}
			else 
			{
				DecimalFormat formatter;
				// Truncates to int to test for a fractional part: 12.0 equals its truncation,
				// 12.25 does not.
				double temp = price.intValue();
				if (temp == price) {
					formatter = new DecimalFormat("###,###,###,###");
				} else {
					formatter = new DecimalFormat("###,###,###,###.00");
				}
				formattedPrice = formatter.format(price);
				formattedPrice = currencySymbol + formattedPrice;
			}
        }
        
        return formattedPrice;
    }
    
    /**
     * Keys match those productFrom reads, including "title" for name; variants, sku, stock limits,
     * countries and media are left out. Null fields go in as null values.
     */
    public Map<String, Object> dictionary()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        
        map.put("title", name);
        map.put("brand", brand);
        map.put("description", description);
        
        map.put("originalPrice", originalPrice);
        map.put("sellPrice", sellPrice);
        
        map.put("currencyCode", currencyCode);
        
        map.put("identifier", identifier);
        
        map.put("deliveryNote", deliveryNote);
        map.put("currencySymbol", currencySymbol);
        map.put("shippingPrice", shippingPrice);

        map.put("isSelfPickupEnabled", isSelfPickupEnabled);
        map.put("pickupNotes", pickupNotes);

        return map;
    }
    
    /**
     * Keyed by variant name, so a later variant with the same name overwrites an earlier one; a
     * value is null when that variant has no valid selection. variants must be non-null.
     */
    public Map<String, Map<String, String>> getVariantsDictionary()
    {
    	Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        for (ProductVariant variant : this.variants)
        {            
            map.put(variant.getName(), variant.getDictionary());
        }
        return map;
    }

    public int getId() {
        return identifier;
    }

    // Does not handle estimated number of products in the air
    public int  calcHowManyProductsLeft() {
        int estimatedProductsCount = Integer.MAX_VALUE; // Sorry, unlimited products!
        if(enableProductQuantityLimit) {
        	// Can be zero or negative once the sold count reaches or passes the sale quantity.
        	estimatedProductsCount = productQuantityLimitForSale - productQuantitySold;
        }

        // e.g. quantityForSale 10, quantitySold 7 and userQuantityLimit 5 give min(3, 5) = 3; with
        // the stock limit disabled the same user limit gives 5.
        if(userQuantityLimit != 0) {
        	estimatedProductsCount = Math.min(estimatedProductsCount, userQuantityLimit);
        }

        return estimatedProductsCount;
    }


    /**
     * Linear search by exact, case-sensitive name that returns the first match or null;
     * productVariantName and the variants list must be non-null.
     */
    public ProductVariant getVariantByName(final String productVariantName) {
        ProductVariant result = null;
        List<ProductVariant> productVariants = getProductVariants();
        for(ProductVariant productVariant : productVariants) {
            String temp = productVariant.getName();
            if(productVariantName.equals(temp)) {
                result = productVariant;
                break;
            }
        }

        return result;
    }

	public boolean isFreeProduct() {
		// A null sellPrice counts as free; the test is exact equality with 0, so 0.001 is not
		// free.
		double price = sellPrice != null ? sellPrice : 0;
		boolean result = price == 0;
		return result;
	}

	@Override
	public String toString() {
		// Descriptions over 50 characters are cut to their first 49; those of 50 or fewer are
		// shown whole.
		String descriptionStr = description;
		if(descriptionStr != null) {
			if(descriptionStr.length() > 50) {
				descriptionStr = descriptionStr.substring(0, 49);
			}
		}
		return "Product{" +
				"sku=" + sku +
				", name='" + name + '\'' +
				", brand='" + brand + '\'' +
				", variants=" + variants +
				", description='" + descriptionStr + '\'' +
				", currencyCode='" + currencyCode + '\'' +
				", identifier=" + identifier +
				", deliveryNote='" + deliveryNote + '\'' +
				", originalPrice=" + originalPrice +
				", sellPrice=" + sellPrice +
				", shippingPrice=" + shippingPrice +
				", isSelfPickupEnabled=" + isSelfPickupEnabled +
				", pickupNotes=" + pickupNotes +
				", currencySymbol='" + currencySymbol + '\'' +
				", productCountries='" + productCountries + '\'' +
				", rating='" + rating + '\'' +
				", votes='" + votes + '\'' +
				", affiliates='" + affiliates + '\'' +
				", isSnapture='" + isSnapture + '\'' +
				", irAsset='" + irAsset + '\'' +
				", snaptureUrl='" + snaptureUrl + '\'' +
				", snapsCount='" + snapsCount + '\'' +
				", linkClicksCount='" + linkClicksCount + '\'' +
				", mediaAssets='" + mediaAssets + '\'' +
				'}';
	}

	public String getDescription() {
		return description;
	}

	public double getOriginalPrice() {
		return originalPrice;
	}

	public Double getSellPrice() {
		return sellPrice;
	}

	public List<ProductCountry> getProductCountries() {
		return productCountries;
	}

	public void setProductCountries(List<ProductCountry> productCountries) {
		this.productCountries = productCountries;
	}

	public Double getRating() {
		return rating;
	}

	public Integer getVotes() {
		return votes;
	}

	public Contributor getContributor() {
		return contributor;
	}

	public void setContributor(Contributor contributor) {
		this.contributor = contributor;
	}

	public List<Affiliate> getAffiliates() {
		return affiliates;
	}

	public void setAffiliates(List<Affiliate> affiliates) {
		this.affiliates = affiliates;
	}

	public boolean isSnapture() {
		return isSnapture;
	}

	public void setIsSnapture(final boolean isSnapture) {
		this.isSnapture = isSnapture;
	}

	public List<MediaAsset> getMediaAssets() {
		return mediaAssets;
	}

	public MediaAsset getIrAsset() {
		return irAsset;
	}

	public void setIrAsset(MediaAsset irAsset) {
		this.irAsset = irAsset;
	}

	public String getSnaptureUrl() {
		return snaptureUrl;
	}

	public void setSnaptureUrl(String snaptureUrl) {
		this.snaptureUrl = snaptureUrl;
	}

	public int getSnapsCount() {
		return snapsCount;
	}

	public void setSnapsCount(int snapsCount) {
		this.snapsCount = snapsCount;
	}

	public int getLinkClicksCount() {
		return linkClicksCount;
	}

	public void setLinkClicksCount(int linkClicksCount) {
		this.linkClicksCount = linkClicksCount;
	}

}
