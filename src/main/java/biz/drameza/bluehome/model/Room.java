package biz.drameza.bluehome.model;

import biz.drameza.MyApplication;
import biz.drameza.TwoWayHashMap;
import biz.drameza.Utils;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.config.Config;
import biz.drameza.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maintains data about a room. Holds the label, icon and pages.
 * A <code>Room</code> has a unique id.
 * <code>Room</code> objects are links with - or built from - configuration items,
 * the elements inside the <code>rooms</code> element.
 * 
 */
public class Room
{
    // xml tags and attributes
    private static final String TAG = "room";
    private static final String TAG_PAGE = "page";

    private static final String ATTR_UID = "uid";
    public static final String ATTR_POS = "pos";
    private static final String ATTR_LABEL = "label";
    private static final String ATTR_ICON = "icon";
    
    // Static postion counter, used for compute the next position to store new pages
    private static int mMaxPosition = -1;
    
    // Unique ID
    protected UUID mUID = null;

    // List of pages loaded into this room 
    private TwoWayHashMap<Integer,String> mPageUIDs = new TwoWayHashMap<>();   
    /**
     * Built from mPageUIDs by loadPages. An index into this list is not the stored page position.
     */
    private List<Page> mPages = new ArrayList<>();
    
    
    /**
     * Makes loadPages build mPages only once. clearPages resets it so the next loadPages rebuilds.
     */
    private boolean mPagesLoaded = false;
    
    // Room's graphical icon
    private int mIconResource = R.drawable.home60;
    
    // Room's label text 
    private String mLabel;

    /**
     * Constructor
     * A <code>Room</code> can be only built with an <code>id</code>
     * @param uid
     * @param label
     */
    public Room(UUID uid, String label) 
    {
        mUID = uid;
        mLabel = label;
    }
    
    /**
     * Constructor using a new random id
     * @param label
     */
    public Room(String label) 
    {
        this(UUID.randomUUID(),label);
    }

    /**
     * Returns true if this room is the special room for the favorites group.
     * @return 
     */
	public boolean isFavoritesRoom() 
	{
		// The favorites room is recognised only by its label, so any room given
		// RoomCollection.favsLabel counts as favorites.
		if ( mLabel.equals(RoomCollection.favsLabel)) Log.i(TAG, "FAVORITES ROOM");
		return (mLabel.equals(RoomCollection.favsLabel));
	}
    
    /**
     * Get the ID
     * @return The room's ID
     */
    public UUID getUID() 
    {
        return mUID;
    }
    
    /**
     * Returns the room's label
     * @return Room's label text
     */
    public String getLabel() 
    {
        return mLabel;
    }

    /**
     * Sets the room's label text
     * @param label
     */
    public void setLabel(String label) 
    {
        mLabel = label;
    }
    
    /**
     * Get the room's icon reference
     * @return
     */
    public int getIcon() 
    {
        return mIconResource;
    }

    /**
     * Sets the room's icon by resource id
     * @param iconID
     */
    public void setIcon(int iconID) 
    {
        mIconResource = iconID;
    }

    /**
     * Sets the room's icon id from icon name
     * @param iconName
     */
    public void setIcon(String iconName) 
    {
        setIcon(Utils.getDrawableId(
                    MyApplication.getAppContext(),
                    iconName,
                    R.drawable.home60)
                );
    }
    
    /**
     * Get the current position of this room, 
     * i.e. it's spatial index inside the rooms collection list 
     * @return
     */
    public int getPosition()
    {
    	try
    	{
    		// When the room is not yet in the collection, the fallback is the last room position
    		// plus one. For example, with rooms at 0..3 it returns 4.
    		return RoomCollection
    				.getCollection()
    				.getRoomPos(this);
    	}
    	catch ( NullPointerException pne)
    	{
    		// room not yet added to RoomCollection 
    		// return next highest position
    		return RoomCollection
    				.getCollection()
    				.getMaxPosition();
    	}
    }
    
    
    /**
     * Returns the number of pages loaded into this room
     * @return loaded pages
     */
    public int getPageCount()
    {
    	return mPages.size();
    }

    /**
     * Gets the page at <code>index</code> position 
     * (starting at zero)
     * @param index
     * @return
     */
    public Page getPage(int index)
    {
    	// The index runs from 0 to getPageCount() - 1 and is only meaningful after loadPages.
    	return mPages.get(index);
    }
    
    /**
     * Remove page at <code>index</code> position and reload the pages.
     * The position counter for this room is not adjusted for gaps.
     * 
     * @param index
     */
    public void removePage(int index)
    {
    	// The uid is dropped from mPageUIDs before saveNode, so the rewritten room element no
    	// longer lists the page. clearPages must come before loadPages, because loadPages does
    	// nothing while mPagesLoaded is true.
    	Page page = mPages.get(index);
    	mPageUIDs.remove(mPageUIDs.getKey(page.getUID().toString()));
    	page.removeNode(true);
    	saveNode();
    	clearPages();
    	loadPages();
    }

    /**
     * Add a new page to the end of pages
     * The position of the new page is stored inside the room's
     * element and the page's element stored in the pages section
     */
	public void addNewPage() 
	{
		// The page element is written before the room references it. The page inherits this room's
		// favorites flag.
		Page page = new Page(isFavoritesRoom());
		Log.i(TAG, "Created new page: " + page.getUID());
		page.saveNode();
		// mMaxPosition is static and shared by every Room, so positions keep rising across rooms.
		// For example, if one room's pages use 0 and 1, the next new page in any room gets 2.
		mPageUIDs.put(++mMaxPosition,page.getUID().toString());
    	saveNode();
		// If pages were not loaded yet, a later loadPages rebuilds mPages from mPageUIDs, which
		// already holds this page.
		mPages.add(page);
	}
	
    public int loadPages() 
    {
    	// NOTE: mPageUIDs are loaded from the room item in "load()"
    	// load all pages, keeping position order
    	if ( ! mPagesLoaded )
    	{
    		mPages.clear();
    		
    		for (Integer pos : mPageUIDs.keySet())
        	{
        		String pageUid = mPageUIDs.get(pos);
        		// Only the uid is set here. Controls are read separately through
        		// Page.loadControls.
        		Page page = new Page(UUID.fromString(pageUid), isFavoritesRoom());
        		mPages.add(page);
        		Log.i(TAG, "Loaded page into memory: " + page.getUID() );
        	}
        	mPagesLoaded = true;
    	}
    	return mPages.size();
    }
    
    /**
     * Load all the page elements inside the room node 
     * into an inner map of page positions and their uids.
     * @return The number of pages loaded.  
     */
    private int loadPageUIDs( Node roomNode ) 
    {
    	mPageUIDs.clear();
        try 
        {
            // get the page
            NodeList nlist = (NodeList)XPathFactory
                                .newInstance()
                                .newXPath()
                                .evaluate("page", 
                                        roomNode, 
                                        XPathConstants.NODESET);
            // build the list
            for (int i = 0; i < nlist.getLength(); i++) 
            {
                Node node = nlist.item(i);
                // Each page element needs uid and pos attributes. A missing one throws
                // NullPointerException, and a non-numeric pos throws NumberFormatException.
                // Neither is caught here.
                String uid = node
                            .getAttributes()
                            .getNamedItem(ATTR_UID)
                            .getNodeValue();
                String pos = node
                        .getAttributes()
                        .getNamedItem(ATTR_POS)
                        .getNodeValue();
                mPageUIDs.put(Integer.parseInt(pos),uid);
                // Only raises the shared counter, so a room with low positions never lowers it.
                mMaxPosition = Math.max(mMaxPosition, Integer.parseInt(pos));
            }
        } 
        catch (XPathExpressionException e) 
        {
            e.printStackTrace();
        }
        return mPageUIDs.size();
    }

    /**
     * Removes all pages from memory, does not delete from DOM tree
     */
    public void clearPages()
    {
    	mPages.clear();
    	mPagesLoaded = false;
    }
    
    /**
     * Get the DOM element
     * @return
     */
    public Element getNode()
    {
        // create empty node 
        org.w3c.dom.Element roomEl = Config
                                    .getConfigDocument()
                                    .createElement(TAG);
        roomEl.setAttribute( ATTR_LABEL, mLabel );
        roomEl.setAttribute( ATTR_UID, mUID.toString());
        // For a room not yet in the collection this is the next free room position.
        roomEl.setAttribute( ATTR_POS, ""+getPosition());
        roomEl.setAttribute( ATTR_ICON,   
                Utils.getDrawableName(
                    MyApplication.getAppContext(),
                    mIconResource,
                    "home60"));
        // The page children are rebuilt from mPageUIDs on every call, so the element always
        // mirrors the map.
        for (Integer pos : mPageUIDs.keySet())
        {
            // create empty element
            org.w3c.dom.Element element = Config
                                        .getConfigDocument()
                                        .createElement(TAG_PAGE);
            element.setAttribute(ATTR_UID, mPageUIDs.get(pos));
            element.setAttribute(ATTR_POS, pos.toString());
            roomEl.appendChild(element);   
        }
        return roomEl;
    }

    /**
     * Updates or adds this room to the DOM tree
     */
    public void saveNode()
    {
    	// The room element is rebuilt and swapped in as a whole. On the first save of a new room
    	// it is appended instead.
    	Element roomNode = getNode();    
        try 
        {
            // get the rooms element
            Node rooms = (Node)XPathFactory
                                .newInstance()
                                .newXPath()
                                .evaluate("/bluehome/rooms", 
                                    Config.getConfigDocument(), 
                                        XPathConstants.NODE);
            // replace the existing room element, or append a new one
            Node rnode = (Node)XPathFactory
                    .newInstance()
                    .newXPath()
                    .evaluate("room[@uid='" + mUID+ "']", 
                        rooms, 
                            XPathConstants.NODE);
            if (rnode == null)
            	rooms.appendChild(roomNode);
            else
            	rooms.replaceChild(roomNode, rnode);
            Config.saveConfig();
        } 
        catch (XPathExpressionException e) 
        {
            e.printStackTrace();
        } 
        catch ( DOMException e ) 
        {
        	Log.i(TAG, "dom code: " + e.code);
        }
        
    }
    
    /**
     * Removes the node from the DOM tree
     */
    public void removeNode() 
    {
        try 
        {
            Node node = (Node)XPathFactory
                                .newInstance()
                                .newXPath()
                                .evaluate("/bluehome/rooms", 
                                            Config.getConfigDocument(), 
                                            XPathConstants.NODE);
            Node roomNode = (Node)XPathFactory
                    .newInstance()
                    .newXPath()
                    .evaluate("room[@uid='" + mUID+ "']", 
                            node, 
                            XPathConstants.NODE);
            // The room element is removed first, then purgePages removes pages without saving, and
            // one saveConfig writes everything. Only pages currently in mPages are removed, so
            // pages must be loaded for their elements to go.
            node.removeChild(roomNode);
            purgePages();
            Config.saveConfig();
        } catch (XPathExpressionException e) 
        {
            e.printStackTrace();
        }
        
    }

    /**
     * Removes all pages associated with this room
     */
	private void purgePages() 
	{
		for ( Page page : mPages )
		{
			page.removeNode(false);
		}
	}	

    @Override
    public String toString()
    {
        return mLabel;
    }

//=============================================================================
	public static Room load( Node roomNode )
	{
            // ROOM from dom node
            String label = roomNode.getAttributes().getNamedItem("label").getNodeValue();
            // The label, uid and icon attributes must all be present. The room's pos is read by
            // RoomCollection, not here.
            String uid = roomNode.getAttributes().getNamedItem(ATTR_UID).getNodeValue();
            String icon = roomNode.getAttributes().getNamedItem(ATTR_ICON).getNodeValue();
            Room room = new Room(UUID.fromString(uid), label);
            room.setIcon(icon);
            // Only page positions and uids are read here. Page objects are created later by
            // loadPages.
            room.loadPageUIDs(roomNode);
            
            return room;
	}


	public boolean isLocked() 
	{
		
			return true;
	}


}
