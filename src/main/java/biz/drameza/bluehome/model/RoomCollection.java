package biz.drameza.bluehome.model;

import biz.drameza.TwoWayHashMap;
import biz.drameza.bluehome.config.Config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The model for the rooms group. A collection of room objects,
 * it is in turn related to the collection of page objects inside 
 * each room.
 * There is also a separate room object for the favorites.
 * 
 * RoomCollection holds a list of all rooms loaded into memory,
 * and maintain the methods for add, change and remove rooms. Also
 * responsible for keeping consistency between the DOM node data and 
 * this Object model data. 
 * 
 * This is a singleton because there is only one instance loaded into memory. 
 * So all users of the rooms collection get the info from the same object.
 * 
 * 
 */
public class RoomCollection
{
    public static final String TAG = "rooms";
    
    /**
     * A room with this label is treated as the favorites room. It is kept in mFavsRoom and never
     * gets a position in mRooms.
     */
    public static final String favsLabel = "!!Favorites__";
    // This counter holds the position of the last room
    private static int mMaxPosition = -1;
    
	// the singleton object
    private static RoomCollection ref;
    
	//List of room objects, match the rooms stored on the DOM tree
    private List<Room> mRoomList = new ArrayList<>();
    
    // The favorites room
    private Room mFavsRoom=null;

	//List of room objects, match the rooms stored on the DOM tree, but with positions
    private TwoWayHashMap<Integer,Room> mRooms = new TwoWayHashMap<>();

    /**
     * empty constructor
     */
    private RoomCollection () { }      

    /**
     * returns the singleton
     * @return
     */
    public static RoomCollection getCollection() 
    {
		// Created and filled from the config on first use. Later calls return the same instance
		// without reloading.
		if ( ref == null )
		{
			ref = new RoomCollection();
			ref.load();
		}
    	return ref;
    }
    
    /**
     * Synchronize the inner list of rooms with the positioned rooms. 
     */
	public void refreshRoomList()
	{
		mRoomList.clear();
		
		// getRoom, moveUp, moveDown and remove index into this snapshot, so it must be refreshed
		// after every change to mRooms.
		mRoomList.addAll(new ArrayList<>(mRooms.values()));
	}
	
	/**
	 * Get the rooms list, position changes in this collection
	 * are not reflected on this list until refreshRoomList() 
	 * is called. Always get a refreshed list when operating.
	 * @return
	 */
	public List<Room> getRoomList()
	{
		return mRoomList;
	}
    
	public int getRoomPos(Room room)
	{
		// Room.getPosition relies on this throwing NullPointerException for a room not in mRooms.
		return mRooms.getKey(room);
	}

	public Room getRoom(int position)
	{
		return mRoomList.get(position);
	}
    
	public Room getFavsRoom() 
	{
		return mFavsRoom;
	}

	public void moveUp(int position) 
	{
		// position is an index into mRoomList, not the stored pos key.
		mRooms.moveUpValue(mRoomList.get(position));
		refreshRoomList();
		save(); 
	}

	public void moveDown(int position) 
	{
		mRooms.moveDownValue(mRoomList.get(position));
		refreshRoomList();
		save(); 
	}
	
	public void add( Room room ) 
	{
		// Order matters. addNewPage saves the room with getPosition, which returns
		// getMaxPosition() because the room is not in mRooms yet. addRoom then puts it at that
		// same position. For example, with rooms at 0..2 both use 3.
		if ( !mRooms.values().contains(room) )
		{
			room.addNewPage();
			addRoom(room);
			refreshRoomList();
		}
		else
		{
			// A known room only has its element rewritten, and it keeps its position.
			room.saveNode();
		}
	}


	public int getMaxPosition()
	{
		// The position addRoom(Room) will assign next. For example, if the highest is 3, this
		// returns 4.
		return mMaxPosition+1;
	}

	public void remove(int position) 
	{
		Room room = mRoomList.get(position);
		// The room leaves mRooms before save, so the rebuilt rooms element no longer contains it.
		mRooms.remove(mRooms.getKey(room));		
		room.removeNode();
		refreshRoomList();
		save();
	}

	public int size() {
		return mRooms.size();
	}
	
	/**
	 * Load all rooms objects from DOM into a list in memory. The Favs room
	 * is a special room outside the normal rooms collection
	 */
	public void load() 
	{
		// clear does not reset mMaxPosition, which only ever rises.
		clear();
		XPath xPath = XPathFactory.newInstance().newXPath();
		NodeList nlist;
		try 
		{
			nlist = (NodeList)xPath.evaluate("/bluehome/rooms/room", 
											Config.getConfigDocument(), 
											XPathConstants.NODESET);

			for (int i = 0; i < nlist.getLength(); i++) 
			{
				Node node = nlist.item(i);
				// Every room element needs a pos attribute. The favorites room's pos is read but
				// not used.
				String pos = node.getAttributes().getNamedItem("pos").getNodeValue();			
				Room room = Room.load(node);
				if ( room.getLabel().equals(favsLabel) )
					setFavsRoom(room);
				else
				{
					mMaxPosition = Math.max(mMaxPosition, Integer.parseInt(pos));
					addRoom(room,Integer.parseInt(pos));
				}
			}
			// if not loaded from Room, create one
			if (mFavsRoom == null)
				setFavsRoom(null);
			
		} 
		catch (XPathExpressionException e) 
		{
			e.printStackTrace();
		}
    	refreshRoomList();
	}

	/**
	 * Clears all room object, including the favorites Room
	 */
	public void clear()
	{
		mRoomList.clear();
		mRooms.clear();
		if ( mFavsRoom != null )
		{
			mFavsRoom.clearPages();
			mFavsRoom = null;
		}
	}
	
	
	/**
	 * Replaces the rooms element in the DOM with the current rooms and saves the configuration
	 */
	public void save() 
	{
	    Element roomsEl = Config.getConfigDocument().createElement(TAG);
	       
		// The element is rebuilt from the rooms in mRooms and the favorites room, which load()
		// reads back by its label.
		for ( Room room : mRooms.values() )
		{
			roomsEl.appendChild(room.getNode());
		}
		if ( mFavsRoom != null )
			roomsEl.appendChild(mFavsRoom.getNode());
		
		XPath xPath = XPathFactory.newInstance().newXPath();
		try 
		{
			Node node = (Node) xPath.evaluate("/bluehome/rooms", 
											Config.getConfigDocument(), 
											XPathConstants.NODE);
			Node root = (Node)xPath.evaluate("/bluehome", 
					Config.getConfigDocument(), 
					XPathConstants.NODE);
			// This requires an existing /bluehome/rooms element under /bluehome.
			root.replaceChild(roomsEl, node);
		} 
		catch (XPathExpressionException e) 
		{
			e.printStackTrace();
		}
		Config.saveConfig();
	}


	private void addRoom(Room room, int pos) 
	{
		// An explicit position does not move mMaxPosition. load raises it before calling this.
		if ( !mRooms.values().contains(room) )
			mRooms.put(pos, room);	
	}

	private void addRoom(Room room) 
	{
		if ( !mRooms.values().contains(room) )
			mRooms.put(++mMaxPosition, room);	
	}
	
	private void setFavsRoom(Room room)
	{
		if ( room == null ) 
		{
			// A new favorites room gets one page, and addNewPage writes both the page and the room
			// to the config.
			mFavsRoom = new Room(favsLabel);
			mFavsRoom.addNewPage();
		}
		else
		{
			mFavsRoom = room;
		}
	}

}
