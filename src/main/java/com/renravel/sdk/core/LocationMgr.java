/*
 * Supplies location facts from three sources: a stored Location, whose coordinates mocked values
 * can override, the default timezone, and a server lookup by device IP. Coordinates feed
 * extractCountryCode through the platform Geocoder. isUsByIp finds a local IPv4 address and
 * reports its answer asynchronously through LocationCallback. All state is static, so setLocation
 * and the mock setters affect every caller.
 */
package com.renravel.sdk.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.android.volley.VolleyError;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.networking.MbServerListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.util.InetAddressUtils;

public final class LocationMgr {

  private static final Class<?> clazz = LocationMgr.class;

  /**
   * Last location passed to setLocation. While it is null and nothing is mocked, the getters
   * return null.
   */
  private static Location location;
  /**
   * Each axis is mocked separately, so a mocked latitude can pair with a real longitude.
   */
  private static Double mockedLat;
  private static Double mockedLongi;



  public static String extractCountryCode() {

    String result = null;

    // Reads both axes through the getters, so mocked values are used whenever they are set.
    Double lat = getLatitude();
    Double longi = getLongitude();

    if (lat != null && longi != null) {
      Context context = RenravelLib.getContext();

      Geocoder gcd = new Geocoder(context, Locale.getDefault());

      try {
        // Asks for at most one address; getFromLocation is a blocking call.
        List<Address> addresses = gcd.getFromLocation(lat, longi, 1);

        // When there is no match or an IOException, the result stays null.
        if (addresses != null && addresses.size() > 0) {
          Address address = addresses.get(0);
          result = address.getCountryCode();
        }

      } catch (IOException e) { MbLog.e(clazz, "extractCountryCode", "Got location: " + location); }

    }

    MbLog.i(clazz, "extractCountryCode", "result: " + result);
    return result;
  }





  public static boolean isAmericaTimezone() {
    boolean result = false;

    TimeZone tz = TimeZone.getDefault();
    String timezoneId = tz.getID();   //America/Adak    America/Anchorage     America/Boise   America/Chicago
    MbLog.i(clazz, "isAmericaTimezone", "TimeZone: " + tz +
              "\nLong display: " + tz.getDisplayName(false, TimeZone.LONG) +
              "\nShort display: " + tz.getDisplayName(false, TimeZone.SHORT) +
              "\nTimeZone ID: " + timezoneId);

    // Matches IDs such as America/Chicago and the US/... aliases. America/Sao_Paulo also returns
    // true, because the prefix covers both continents.
    if (timezoneId.startsWith("America") || timezoneId.startsWith("US")) {
      result = true;
    }
    return result;
  }




  public static void setLocation(Location location) { LocationMgr.location = location; }

  public static Double getLatitude() {
    Double result = null;
    // A non-null mockedLat wins over the stored location, and setMockedLat(null) brings the real
    // value back.
    if (mockedLat == null) {
      if (location != null) {
        result = location.getLatitude();
      }
    } else {
      result = mockedLat;
    }
    return result;
  }

  public static String getLatitudeStr() {
    Double latitude = getLatitude();
    // A null latitude stays null rather than becoming the text "null".
    String result = (latitude != null) ? Double.toString(latitude) : null;
    return result;
  }



  public static Double getLongitude() {
    Double result = null;
    if (mockedLongi == null) {
      if (location != null) {
        result = location.getLongitude();
      }
    } else {
      result = mockedLongi;
    }
    return result;
  }

  public static String getLongitudeStr() {
    Double longitude = getLongitude();
    String result = (longitude != null) ? Double.toString(longitude) : null;
    return result;
  }



  public static void setMockedLat(Double mockedLat_) {
    mockedLat = mockedLat_;
  }

  public static void setMockedLongi(Double mockedLongi_) {
    mockedLongi = mockedLongi_;
  }




  /**
   * Returns nothing directly; the callback fires later from the server response or from the error
   * handler.
   */
  public static void isUsByIp(final LocationCallback locationCallback) {
    MbLog.i(clazz, "isUsByIp", "start");

    // May be null when no non-loopback IPv4 address exists, and it is passed to the lookup as it
    // is.
    String deviceIp = getDeviceIp();
    MbLog.i(clazz, "isUsByIp", "deviceIp: " + deviceIp);

    Mobiliback.loadLocationByIp(deviceIp, new MbServerListener<String>() {

      @Override
      public void onResponse(String responseCountry) {
        MbLog.i(clazz, "isUsByIp", "Country is: " + responseCountry);
        // Accepts three spellings of the country. Any other answer, including null, counts as not
        // US.
        if (responseCountry != null && (responseCountry.equals("United States") || responseCountry.equals("US") || responseCountry.equals("USA"))) {
          MbLog.i(clazz, "isUsByIp", "User is in US according to IP");
          locationCallback.onLocation(true);

        } else {
          MbLog.i(clazz, "isUsByIp", "User is *NOT* in US according to IP. Opt out Appsee.");
          locationCallback.onLocation(false);
        }
      }

      @Override
      public void onErrorResponse(VolleyError error) {
        if (error == null) {
          MbLog.e(clazz, "isUsByIp", "Error occurred. error object is null");
        } else {
          MbLog.e(clazz, "isUsByIp", "Error: " + error.getMessage());
          if (error.networkResponse != null) {
            MbLog.e(clazz, "isUsByIp", "Error statusCode: " + error.networkResponse.statusCode);
          }
        }

        // An error reports false, the same answer as a non-US country.
        locationCallback.onLocation(false);
      }

    });
  }


  /**
   * Returns the first non-loopback IPv4 address in interface enumeration order and skips IPv6
   * addresses. Returns null if there is none or on a SocketException.
   */
  private static String getDeviceIp() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            String ip = inetAddress.getHostAddress();
            boolean isIpv4Address = InetAddressUtils.isIPv4Address(ip);
            if (isIpv4Address) {
              return ip;
            }
          }
        }
      }
    } catch (SocketException ex) {
      MbLog.e(clazz, "getDeviceIp", "There was a socket exception: ", ex);
    }
    return null;
  }


  /**
   * Receives the yes/no answer of an asynchronous check such as isUsByIp.
   */
  public interface LocationCallback {
    public void onLocation(boolean isIt);
  }



}  //end class
