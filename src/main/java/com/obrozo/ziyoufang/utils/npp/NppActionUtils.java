/*
 * Turns a JSON list of timed page actions into a table of times, which the search expects in
 * ascending order. It then answers which page should show at a given playback time, using a
 * cursor, index, that the navigation methods move. The constructor fills times with one time per
 * slot, plus two maps from each time to its page and to its slot. getPageByTime moves the cursor
 * only on an exact time; getPageBySeekTime also finds the slot for an in-between time through
 * findIndexOf and findIndex. Page images are decoded from files named by page number and kept in a
 * MemoryCache.
 */
package com.obrozo.ziyoufang.utils.npp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.other.MemoryCache;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NppActionUtils implements ActivityString {
  private static final boolean DEBUG = false;

  /**
   * Maps each time to its page. It also holds slot 0's page, which is 1 unless the first action is
   * at time 0.
   */
  private HashMap<Integer, Integer> timePageValue;
  /**
   * Maps each time to its slot in times. A repeated time keeps the slot of its last action.
   */
  private HashMap<Integer, Integer> timeIndexValue;

  private MemoryCache memoryCache;
  private String nppFilePath;
  private String imageSuffix;
  private int[] times;
  private int listLength;
  /**
   * Current slot in times. It is moved by the navigation and lookup methods and shared by all of
   * them.
   */
  private int index;

  public NppActionUtils( JSONArray ActionLists ) {
    listLength = ActionLists.length();
    timePageValue = new HashMap<>();
    timeIndexValue = new HashMap<>();
    // One extra slot holds time 0 when the first action does not start at 0, and that slot
    // defaults to page 1.
    times = new int[listLength + 1];
    times[0] = 0;
    timePageValue.put( 0, 1 );
    timeIndexValue.put( 0, 0 );
    boolean setFirst = false;
    for( int i = 0; i < listLength; i++ ) {
      JSONObject jo = ActionLists.optJSONObject( i );
      // A null entry leaves its slot at time 0.
      if( jo == null ) {
        continue;
      }
      // time and page are parsed from strings, so a missing or non-numeric value throws
      // NumberFormatException.
      int time = Integer.parseInt( jo.optString( "time" ) );
      int page = Integer.parseInt( jo.optString( "page" ) );
      int j = i;
      // Example: actions (0, page 3) and (5, page 4) give times {0, 5}. Actions (5, 2) and (9, 3)
      // give times {0, 5, 9}, with time 0 on page 1.
      if( i == 0 && time == 0 ) {
        timePageValue.put( 0, page );
        timeIndexValue.put( 0, 0 );
        setFirst = true;
        continue;
      }
      if( !setFirst ) {
        j++;
      }
      timePageValue.put( time, page );
      timeIndexValue.put( time, j );
      times[j] = time;
    }
    // With a first action at time 0 the slot after the last action was never filled, so it is
    // dropped and the last slot of times is the last action's.
    if( setFirst ) {
      times = Arrays.copyOf( times, listLength );
    }
    index = 0;
    memoryCache = MemoryCache.getMemoryCache();
  }

  // ------------------ get time/page -------------------//
  public int getIndex() {
    return index;
  }

  /**
   * For a time that has no action, the cursor stays put and the current slot's page is returned.
   * Calling this on every tick therefore changes the page only when an action time is hit exactly.
   */
  public int getPageByTime( int time ) {
    int page;
    if( timePageValue.containsKey( time ) ) {
      index = timeIndexValue.get( time );
      page = timePageValue.get( time );
    } else {
      page = timePageValue.get( times[index] );
    }

    return page;
  }

  public int getPageBySeekTime( int time ) {
    int page;
    if( timePageValue.containsKey( time ) ) {
      index = timeIndexValue.get( time );
      page = timePageValue.get( time );
    } else {
      // A time between two entries maps to the earlier slot, and one after the last entry to the
      // last slot. A time that fits no slot resets index to 0.
      index = findIndexOf( time );
      if( index > -1 ) {
        page = timePageValue.get( times[index] );
      } else {
        index = 0;
        page = timePageValue.get( times[index] );
      }
    }

    return page;
  }

  /**
   * Example: with times {0, 5, 9} and index 2, index moves to 1 and 5 is returned. At index 0 it
   * returns 0 without moving.
   */
  public int getPreTime() {
    int time;
    if( index > 0 ) {
      index--;
      time = times[index];
    } else {
      time = 0;
    }
    return time;
  }

  /**
   * Reads the page of any slot without moving the cursor. index must be within times.
   */
  public int getPageByIndex( int index ) {
    return timePageValue.get( times[index] );
  }

  public int getNowPage() {
    return timePageValue.get( times[index] );
  }

  public int getNextTime() {
    int time;
    // index stops at the last slot. There the current time is returned again.
    if( index < times.length - 1 ) {
      index++;
      time = times[index];
    } else {
      time = times[index];
    }
    return time;
  }

  public int getPreTimePage() {
    int page;
    if( index > 0 ) {
      index--;
      page = timePageValue.get( times[index] );
    } else {
      // At the first slot this returns 0, not the page of slot 0.
      page = 0;
    }

    return page;
  }

  public int getNextTimePage() {
    int page;
    if( index < times.length - 1 ) {
      index++;
      page = timePageValue.get( times[index] );
    } else {
      page = timePageValue.get( times[index] );
    }

    return page;
  }

  // ------------------- npp file path -------------------//
  public void setNppFilePath( String nppFilePath, String imageSuffix ) {
    this.nppFilePath = nppFilePath;
    this.imageSuffix = imageSuffix;
  }

  /**
   * setNppFilePath must be called first. Example: path /p/ and suffix .jpg give /p/3.jpg for page
   * 3. A missing file returns null and nothing is cached.
   */
  public Bitmap getImageByPage( int page ) {
    Bitmap bitmap = memoryCache.get( "" + page );
    if( bitmap == null ) {

      File f = new File( nppFilePath + page + imageSuffix );
      if( !f.exists() ) {
        return null;
      }
      bitmap = BitmapFactory.decodeFile( f.getAbsolutePath() );
      memoryCache.put( "" + page, bitmap );
    }
    return bitmap;
  }

  public Bitmap getImage() {
    int page = timePageValue.get( times[index] );

    Bitmap bitmap = memoryCache.get( "" + page );
    if( bitmap == null ) {

      File f = new File( nppFilePath + page + imageSuffix );
      if( !f.exists() ) {
        return null;
      }
      bitmap = BitmapFactory.decodeFile( f.getAbsolutePath() );
      memoryCache.put( "" + page, bitmap );
    }
    return bitmap;
  }

  // ------------------- others -------------------//
  public int[] getTimes() {
    // Returns the internal array, so changes made by the caller affect later lookups.
    return times;
  }

  public boolean containPage( int page ) {
    // Page 1 counts as present even when no action names it.
    return page == 1 ? true : timePageValue.containsValue(page);
  }

  // --------------------------------- private method --------------------------------//
  private int findIndexOf( int key ) {
    // Example: times {0, 5, 9, 14} and key 7 search the first half, slots 0 to 2, and find slot 1
    // because 5 <= 7 < 9. Key 20 fits neither half and gets the last slot, 3.
    int len = times.length;
    int i;

    if( len <= 0 ) {
      i = -2;
    } else if( len == 1 ) {
      i = 0;
    } else if( len == 2 ) {
      if( times[0] == key ) {
        i = 0;
      } else if( times[1] == key ) {
        i = 1;
      } else if( times[0] < key && times[1] > key ) {
        i = 0;
      } else {
        i = 1;
      }
    } else {
      // The first half ends at mi and the second starts there, so no pair of neighbouring slots is
      // split between them.
      int mi = len / 2;
      i = findIndex( key, 0, mi );

      if( i <= -1 ) {
        int se = findIndex( key, mi, len - 1 );
        if( se > -1 ) {
          i = se;
        } else {
          // A time after the last entry belongs to the last slot, as with two slots above.
          i = times[len - 1] < key ? len - 1 : -1;
        }
      }
    }

    return i;
  }

  /**
   * Searches slots ls to le inclusive. It returns the slot whose time equals key, or the lower
   * slot of the neighbouring pair that brackets key. It returns -1 when key lies outside times[ls]
   * to times[le] or the range holds one slot.
   */
  private int findIndex( int key, int ls, int le ) {
    int i;

    if( times[le] < key ) {
      i = -1;
    } else if( times[ls] > key ) {
      i = -1;
    } else {
      int ll = le - ls + 1;

      if( ll < 2 ) {
        i = -1;
      } else if( times[ls] == key ) {
        i = ls;
      } else if( times[le] == key ) {
        i = le;
      } else if( ll == 2 ) {
        if( times[ls] < key && times[le] > key ) {
          i = ls;
        } else {
          i = -1;
        }
      } else {
        int mi = ll / 2;
        int fi = findIndex( key, ls, ls + mi );

        if( fi > -1 ) {
          i = fi;
        } else {
          int si = findIndex( key, ls + mi, le );
          if( si > -1 ) {
            i = si;
          } else {
            i = -1;
          }
        }
      }
    }

    return i;
  }
}
