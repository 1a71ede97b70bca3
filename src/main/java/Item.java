/*
 * Builds game entries (fish and shop goods) from records in "/fishing_data.dat". The file begins
 * with 7 bytes, then a record count; each record has a big-endian length word followed by that
 * many four-byte words. The first four of these words are a type-flag word, a kind, an id and a
 * list-flag word; the rest is the body. findMatching scans every record and keeps those that pass
 * its filters, while loadRange reads records by file position. Both hand the body in
 * GameUtil.buffer to parseFish, which sets the kind-specific fields, the name and, on a full load,
 * the image.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Item
{
  public Image      image;

  public String     name;

  public int        category;

  public int        type;

  public int        id;

  public int        spotFlags;

  public int        hookX;

  public int        level;

  public int[][]    lengthRanges;

  public int[]      sizePrices;

  public int[]      sizeCounts;

  public int        baseCount;

  public int        cost;

  public int        quality;

  public int        subType;

  public int        amount;

  public int        value;

  public int        count;

  public boolean    placed;

  public boolean    flipped;

  public int        posX;

  public int        posY;

  public int        unitValue;

  public int        fishLength;

  public int        moveX;

  public int        moveY;

  public int        timer;

  public String     label;

  public Item()
  {
  }

  /**
   * Takes the record's header words: the type-flag word is stored in category and the list-flag
   * word in spotFlags.
   */
  private Item( int recordCategory, int recordType, int recordId, int recordFlags )
  {
    super();
    this.category = recordCategory;
    this.type = recordType;
    this.id = recordId;
    this.spotFlags = recordFlags;
  }

  public static final Item[] listOf( int fishType, int listType )
  {
    return findMatching( fishType, -1, -1, listType, false );
  }

  /**
   * Takes element 0 of the matches, so the kind and id asked for must exist.
   */
  public static final Item create( int fishType, int wantedType, int wantedId, boolean fullLoad )
  {
    final Item result[] = findMatching( fishType, wantedType, wantedId, -1, fullLoad );
    return result[ 0 ];
  }

  /**
   * fishType is a bit test, so every bit it sets must be set in the record, and 0 matches all. For
   * example, listType 2 matches a record with 3 but not one with 1. An exception ends the scan,
   * and the matches found so far are returned.
   */
  public static final Item[] findMatching( int fishType, int idx, int subIdx, int listType, boolean fullLoad )
  {
    InputStream is = null;
    final Vector list = new Vector();
    try
    {
      is = GameUtil.openResource( "/fishing_data.dat" );

      is.skip( 7 );
      final int recordCount = GameUtil.readInt( is );

      for ( int i = 0; i < recordCount; ++i )
      {
        is.read( GameUtil.buffer, 0, 20 );
        int off = 0;

        final int blockLen = GameUtil.readIntAt( GameUtil.buffer, off );
        off += 4;

        final int _fishType = GameUtil.readIntAt( GameUtil.buffer, off );
        off += 4;

        final int entryType = GameUtil.readIntAt( GameUtil.buffer, off );
        off += 4;

        final int entryId = GameUtil.readIntAt( GameUtil.buffer, off );
        off += 4;

        final int _listType = GameUtil.readIntAt( GameUtil.buffer, off );

        // Each type flag given must be present in the record, and -1 turns off the type, id
        // and list filters.
        if ( ( ( _listType & listType ) == listType || listType == -1 ) && ( _fishType & fishType ) == fishType && ( entryType == idx || idx == -1 ) && ( entryId == subIdx || subIdx == -1 ) )
        {
          // blockLen counts the words after the length field; 16 bytes of them are already in the
          // header.
          is.read( GameUtil.buffer, 0, blockLen * 4 - 16 );
          list.addElement( parseFish( GameUtil.buffer, _fishType, entryType, entryId, _listType, fullLoad ) );
        }
        else
          is.skip( blockLen * 4 - 16 );
      }
    }
    catch ( final Exception e )
    {
    }

    try
    {
      if ( is != null )
        is.close();
    }
    catch ( final Exception e )
    {
    }

    final Item ret[] = new Item[ list.size() ];
    list.copyInto( ret );

    return ret;
  }

  public static final Item find( int fishId, boolean fullLoad )
  {
    return loadRange( fishId, fishId, fullLoad )[ 0 ];
  }

  /**
   * firstId and lastId are positions in the file, not stored ids. Earlier records are skipped by
   * their length alone, and entries stay null if reading fails.
   */
  public static final Item[] loadRange( int firstId, int lastId, boolean fullLoad )
  {
    DataInputStream dis = null;
    final Item ret[] = new Item[ lastId - firstId + 1 ];
    try
    {
      dis = new DataInputStream( GameUtil.openResource( "/fishing_data.dat" ) );
      // Steps past the 7-byte header and the record count.
      dis.skip( 11 );

      for ( int i = 0; i < firstId; ++i )
      {
        final int blockLen = GameUtil.readInt( dis );
        dis.skip( blockLen << 2 );
      }

      for ( int i = firstId; i <= lastId; ++i )
      {
        dis.read( GameUtil.buffer, 0, 20 );
        int off = 0;

        final int blockLen = GameUtil.readIntAt( GameUtil.buffer, off );
        off += 4;

        final int fishType = GameUtil.readIntAt( GameUtil.buffer, off );
        off += 4;

        final int storedType = GameUtil.readIntAt( GameUtil.buffer, off );
        off += 4;

        final int storedId = GameUtil.readIntAt( GameUtil.buffer, off );
        off += 4;

        final int listType = GameUtil.readIntAt( GameUtil.buffer, off );

        dis.read( GameUtil.buffer, 0, blockLen * 4 - 16 );
        ret[ i - firstId ] = parseFish( GameUtil.buffer, fishType, storedType, storedId, listType, fullLoad );
      }

      dis.close();
    }
    catch ( final Exception e )
    {
    }

    return ret;
  }

  /**
   * Callers pass GameUtil.buffer as buf, so the type-3 branch reading that buffer directly sees
   * the same body.
   */
  public static final Item parseFish( byte[] buf, int fishType, int idx, int subIdx, int listType, boolean fullLoad )
  {
    // The listType argument goes into the constructor's spotFlags field.
    final Item ret = new Item( fishType, idx, subIdx, listType );
    int off = 0;
    if ( fishType == 1 || fishType == 2 )
    {
      ret.hookX = GameUtil.readIntAt( buf, off );
      off += 4;

      ret.level = GameUtil.readIntAt( buf, off );
      off += 4;

      if ( fishType == 1 )
      {
        // Type-1 bodies carry three pairs of ints after hookX and level.
        ret.lengthRanges = new int[ 3 ][ 2 ];
        for ( int i = 0; i < 3; ++i )
          for ( int j = 0; j < 2; ++j )
          {
            ret.lengthRanges[ i ][ j ] = GameUtil.readIntAt( buf, off );
            off += 4;
          }
      }
      else
        ret.lengthRanges = null;
    }
    else if ( fishType == 3 )
    {
      ret.baseCount = GameUtil.readIntAt( GameUtil.buffer, 0 );

      ret.cost = GameUtil.readIntAt( GameUtil.buffer, 4 );

      ret.quality = GameUtil.readIntAt( GameUtil.buffer, 8 );

      ret.subType = GameUtil.readIntAt( GameUtil.buffer, 12 );

      ret.amount = GameUtil.readIntAt( GameUtil.buffer, 16 );
      // Sells for half the buy price of a full stack (bait, type 5, sells per unit).
      ret.unitValue = ret.cost / ret.baseCount / 2;

      if ( idx == 5 )
        ret.value = GameUtil.readIntAt( buf, 20 );
    }

    // image base index and name string base for each kind of entry
    int idx2 = -1;
    int stringIdx = 0;
    if ( fishType == 1 )
    {
      idx2 = subIdx;
      stringIdx = 168;
    }
    else if ( fishType == 2 )
    {
      idx2 = subIdx;
      stringIdx = 197;
    }
    else if ( idx == 1 )
    {
      idx2 = 63;
      stringIdx = 247;
    }
    else if ( idx == 2 )
    {
      idx2 = 52;
      stringIdx = 258;
    }
    else if ( idx == 4 )
    {
      idx2 = 42;
      stringIdx = 280;
    }
    else if ( idx == 3 )
    {
      idx2 = 24;
      stringIdx = 270;
    }
    else if ( idx == 5 )
    {
      idx2 = 9;
      stringIdx = 290;
    }
    else if ( idx == 6 )
    {
      idx2 = 20;
      stringIdx = 332;
    }
    else if ( idx == 7 )
    {
      idx2 = 0;
      stringIdx = 302;
    }
    else if ( idx == 8 )
    {
      idx2 = 4;
      stringIdx = 307;
    }
    else if ( idx == 9 )
    {
      idx2 = 33;
      stringIdx = 312;
    }
    else if ( idx == 10 )
    {
      idx2 = 51;
      stringIdx = 330;
    }
    // For example, kind 5 with id 2 is named by string 292 and drawn from item frame 11. A type-3
    // kind outside 1 to 10 gets string subIdx and no image.
    ret.name = GameUtil.readString( stringIdx + subIdx );
    if ( idx2 >= 0 )
    {
      // Without fullLoad, no image is read.
      if ( fullLoad )
      {
        if ( fishType == 1 )
          ret.image = GameUtil.loadIconImage( subIdx );
        else if ( fishType == 2 )
          ret.image = GameUtil.loadImage( subIdx );
        else
          ret.image = GameUtil.loadItemImage( idx2 + subIdx );
      }
    }

    return ret;
  }
}
