/*
 * A static catalogue of nearby place categories. AllType holds the type keys and AllTypeName holds
 * the display names at the same positions. The static block builds two-way HashMaps from these two
 * arrays. The index constants point into both arrays, and TypeIcon pairs each type key with a
 * number that getTypeIcon parses. nearbySightKeyword and nearbySightShowOnMap are shared mutable
 * state, set to the first name and false when the class loads.
 */
package com.calretro.busquerysystem.nearby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NearbyTypes {
    /**
     * Both arrays have 51 entries, and their order must stay aligned. Some keys join several types
     * with "|", and each such key is still one entry, so a lookup must use the whole string.
     */
    public static String[] AllType = {"food", "cafe", "luggage", "restaurant", "bakery", "subway_station", "point_of_interest",
    "bike", "speedcamera", "trafficcamera", "highwaycamera", "toilet", "parkinglot",
    "train_station", "hospital|doctor|dentist", "grocery_or_supermarket|convenience_store", "beauty_salon|hair_care", "lodging",
    "clothing_store", "bar|night_club", "shoe_store", "movie_theater", "shopping_mall|department_store", "gas_station",
    "school|university", "florist", "electronics_store|electrician", "pharmacy", "bank", "travel_agency", "book_store",
    "library", "post_office", "laundry", "locksmith", "bicycle_store", "car_repair", "furniture_store", "real_estate_agency", "veterinary_care", "aquarium",
    "BusPosition", "TAXISTAND", "MASK", "NEARBYATTRACTION", "NEARBYSCENICSPOT", "NEARBYHOTEL","NEARBYRESTAURANT", "TAIWANOIL", "TWSUPERMART", "taxi"};
    public static String[] AllTypeName = {"美食小吃", "咖啡點心", "行李寄放", "餐廳", "烘焙", "捷運站", "景點", "YouBike", "測速照相", "交通路況",
    "路況", "公共廁所", "停車場", "火車站", "醫院", "超商", "美容美髮", "旅館", "服飾店", "酒吧", "鞋店", "電影院", "購物中心", "加油站",
    "學校", "花店", "電器行", "藥局", "銀行", "旅行社", "書局", "圖書館", "郵局", "洗衣店", "鎖店", "自行車行", "汽機車行", "家俱行", "房屋仲介", "寵物店", "水族館",
    "公車動態位置", "計程車招呼站", "口罩地圖", "觀光活動", "觀光景點", "旅遊住宿", "旅遊餐飲", "中油加油站", "便利超商", "計程車"};

    // Pairs of type and drawable resource id
    public static String[] TypeIcon = {"trafficcamera", "2131165427", "highwaycamera", "2131165425", "parkinglot", "2131165431",
        "cafe", "2131165525", "subway_station", "2131165713", "food", "2131165605",
        "restaurant", "2131165773", "speedcamera", "2131165427", "train_station", "2131165945", "hospital|doctor|dentist", "2131165638",
        "toilet", "2131165933", "school|university", "2131165833", "lodging", "2131165639", "bank", "2131165330",
            "gas_station", "2131165615", "grocery_or_supermarket|convenience_store", "2131165907", "beauty_salon|hair_care", "2131165332",
            "clothing_store", "2131165523", "bar|night_club", "2131165331", "shoe_store", "2131165873",
            "movie_theater", "2131165916", "shopping_mall|department_store", "2131165907", "florist", "2131165602",
            "book_store", "2131165354", "aquarium", "2131165290", "veterinary_care", "2131165755",
            "furniture_store", "2131165614", "pharmacy", "2131165756", "electronics_store|electrician", "2131165571",
            "bicycle_store", "2131165339", "bakery", "2131165329", "laundry", "2131165662",
            "library", "2131165664", "locksmith", "2131165684", "luggage", "2131165687",
            "BusPosition", "2131165377", "TAXISTAND", "2131165911", "MASK", "2131165701",
        "NEARBYATTRACTION", "2131165609", "NEARBYSCENICSPOT", "2131165723", "NEARBYHOTEL", "2131165639",
            "NEARBYRESTAURANT", "2131165606", "TAIWANOIL", "2131165750", "TWSUPERMART", "2131165907",
            "taxi", "2131165913"};

    /**
     * Each constant is a position in both arrays. For example, gasStationIndex 23 gives
     * AllType[23] "gas_station", and taxiIndex 50 gives "taxi".
     */
    public static int foodIndex = 0, luggageIndex = 2, coffeeIndex = 1, subwayIndex = 5, bikeIndex = 7, poiIndex = 6;
    public static int speedCameraIndex = 8, trafficIndex = 9, highwayIndex = 10;
    public static int toiletIndex = 11, parkingLotIndex = 12;
    public static int gasStationIndex = 23;

    public static int buspositionIndex = 41, taxiStandIndex = 42, maskIndex = 43;
    public static int nearbyAttractionIndex = 44, nearbyScenicSpotIndex = 45, nearbyHotelIndex = 46, nearbyRestaurantIndex = 47;
    public static int taiwanOilIndex = 48, taxiIndex = 50;

    /**
     * Holds positions 6, 2, 42 and 43.
     */
    public static ArrayList<Integer> specialNameIndex = new ArrayList<Integer>(Arrays.asList(poiIndex, luggageIndex, taxiStandIndex, maskIndex));

    public static HashMap<String, String> nameTypeMapping = new HashMap<>();
    public static HashMap<String, String> typeNameMapping = new HashMap<>();

    static
    {
      // The loop runs to AllType.length and indexes AllTypeName with the same i, so AllTypeName
      // must be at least as long as AllType. If a name or key repeats, the later entry replaces
      // the earlier one in its map.
      for(int i = 0; i < AllType.length; i++)
      {
          typeNameMapping.put(AllType[i], AllTypeName[i]);
          nameTypeMapping.put(AllTypeName[i], AllType[i]);
      }

      // These fields are declared further down without initializers, so the values set here are
      // the ones they keep.
      nearbySightKeyword = AllTypeName[0];
      nearbySightShowOnMap = false;
    }

    /**
     * HashMap.get returns null for a name that is not in the catalogue.
     */
    public static String getType(String name)
    {
        return nameTypeMapping.get(name);
    }
    public static String getName(String type)
    {
        return typeNameMapping.get(type);
    }

    /**
     * A linear scan using exact equals. It returns the first position found, or -1 when the name
     * is absent. name must not be null.
     */
    public static int getNameIndex(String name)
    {
        for(int i = 0; i < AllTypeName.length; i++)
        {
            if(name.equals(AllTypeName[i]))
                return i;
        }

        return -1;
    }

    public static String nearbySightKeyword;
    public static boolean nearbySightShowOnMap;

    /**
     * Returns the first display name, in array order, that occurs anywhere inside name, or name
     * itself if none does. For example, "中油加油站" contains "加油站" at position 23, which is checked
     * before position 48, so the result is "加油站".
     */
    public static String matchConfusingName(String name)
    {
        for(int i = 0; i < AllTypeName.length; i++)
            if(name.contains(AllTypeName[i]))
                return AllTypeName[i];

        return name;
    }

    /**
     * The loop steps by 2 over the key/value pairs and compares keys only, returning the first
     * match as an int. A type with no pair, such as "point_of_interest", returns -1. Some types
     * share a value: "speedcamera" and "trafficcamera" both map to the same number.
     */
    public static int getTypeIcon(String type)
    {
        for(int i = 0; i < TypeIcon.length; i+=2)
        {
            if(TypeIcon[i].equals(type))
            {
                return Integer.parseInt(TypeIcon[i+1]);
            }
        }
        return -1;
    }
}
