package biz.drameza.bluehome.model;

import biz.drameza.TwoWayHashMap;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.exception.JKnxXmlException;
import biz.drameza.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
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
 * Holds controls keyed by position. The page's element under /bluehome/pages is matched by its uid
 * attribute, and saveNode rewrites it from memory.
 */
public class Page implements Serializable
{
    public static final String TAG = "page";    
    public static final String TAG_ALL = "pages"; 
    private static final String TAG_CONTROL = "control";
    
    private static final String ATTR_POS = "pos";
    private static final String ATTR_UID = "uid";
    
    private static final long serialVersionUID = 5454578816749898046L;
    
    
    protected UUID mUID = null;
    private TwoWayHashMap<Integer,Control> mControls = new TwoWayHashMap<>();
    /**
     * Last position handed out by addControl(Control), so the first control on an empty page gets
     * 0. It goes down with each removed control, and loadControls sets it to the last position.
     */
    private int mMaxPosition = -1;
    protected boolean mFavorite;

  

    public UUID getUID() 
    {
        return mUID;
    }



	public boolean isFavorite() {
		return mFavorite;
	}


    
    /**
     * Adds a control to the page at the given position
     * 
     * @param ctrl The control to add as a <code>Control</code> object
     * @param pos The position of the control
     * @return true if the control was added
     */
    public boolean addControl(Control ctrl, int pos)
    {
    	// A control already on the page is refused, even at another position. This overload does
    	// not move mMaxPosition.
    	if ( ! mControls.values().contains(ctrl) ) 
    	{
    		mControls.put(pos, ctrl);
            return true;
    	}
    	return false;
    }
    
    /**
     * Adds a control to the end of the page
     * 
     * @param ctrl The control to add as a <code>Control</code> object
     * @return true if the control was added
     */
    public boolean addControl(Control ctrl)
    {
    	if ( ! mControls.values().contains(ctrl) ) 
    	{
    		// Pre-increment: with mMaxPosition at -1 the control goes to 0, then 1, 2, and so on.
    		mControls.put(++mMaxPosition, ctrl);
            return true;
    	}
    	return false;
    }
    

    
    /**
     * Add all controls in the list,
     * return a list of <code>Controls</code> added
     */
    public List<Control> addControls(List<Control> controls)
    {
    	List<Control> newCols = new ArrayList<>();
    	for ( Control ctrl : controls)
    	{
    		// Duplicates are skipped and left out of the returned list. Nothing is written to the
    		// DOM here.
    		if ( addControl(ctrl) )
    		{
    			newCols.add(ctrl);
    		}
    	}
    	return newCols;
    }
    
    
    public Page(UUID uid, boolean favorite) 
    {
    	Log.e(TAG,"Page created " + favorite);
        mUID = uid;
        mFavorite = favorite;
    }


    
    public Page(boolean favorite) 
    {
        this(UUID.randomUUID(), favorite);
    }

    public void removeControl(Control control) 
    {
        if ( mControls.containsValue(control)) 
        {
            // The map entry is removed by the control's key, then the whole page element is
            // rewritten and the config saved.
            mControls.remove(mControls.getKey(control));
            mMaxPosition--;
            saveNode();
        }
           
    }

    /**
     * Move a control up in the list
     * @param control
     */
	public void moveUp(Control control) {
		mControls.moveUpValue(control);
		saveNode();
	}
	
    /**
     * Move a control down in the list
     * @param control
     */
	public void moveDown(Control control) {
		mControls.moveDownValue(control);
		saveNode();
	}

	
	/**
	 * Only the in-memory map is emptied. The DOM keeps its control elements until saveNode runs.
	 */
	public void clear()
	{
		mControls.clear();
	}
	
	// return the iterator of all controls on the page
	public Iterator<Control> getIterator()
	{
		return mControls.values().iterator();
	}
	
	public int getIndex(Control control)
	{
    	// The contains check makes a control not on this page return -1.
    	if ( mControls.values().contains(control) ) 
    	{
    		return mControls.getKey(control);
    	}
    	return -1;
	}
	

	public void loadControls()
	{
		// The in-memory controls are replaced by what the config holds for this page's uid.
		mControls.clear();
		try {
            Node pageNode = (Node)XPathFactory
                                .newInstance()
                                .newXPath()
                                .evaluate("/bluehome/pages/page[@uid='" + mUID+ "']", 
                                            Config.getConfigDocument(), 
                                            XPathConstants.NODE);
            NodeList nlist = (NodeList)XPathFactory
                    .newInstance()
                    .newXPath()
                    .evaluate(TAG_CONTROL, 
                            pageNode, 
                            XPathConstants.NODESET);
            for ( int i=0; i< nlist.getLength(); i++ )
            {
            	Node controlNode = nlist.item(i);
                // Each control element needs both uid and pos attributes. getNamedItem returns
                // null for a missing one, and the NullPointerException is not caught here.
                String uid = controlNode.getAttributes().getNamedItem(ATTR_UID).getNodeValue();
                String pos = controlNode.getAttributes().getNamedItem(ATTR_POS).getNodeValue();
                try 
                {
                	// A control that fails to load is logged and skipped, and the rest still load.
                	addControl(Control.load(uid), Integer.parseInt(pos));
				} 
                catch (XPathExpressionException e)
                {
					e.printStackTrace();
				} 
                catch (JKnxXmlException e) 
				{
					Log.e(TAG,e.getMessage() + "[" + e.getBadItem() + "]" );
				}
            }
            // Stored positions may have gaps (a device deleted from every page). The controls are
            // renumbered 0, 1, 2... in their stored order, as the page's layout indexes its rows.
            List<Control> loaded = new ArrayList<>(mControls.values());
            mControls.clear();
            mMaxPosition = -1;
            addControls(loaded);
        } 
        catch (XPathExpressionException e) 
        {
            Log.e(TAG,"Error loading page: " + mUID );
        }
	}
    
    /**
     * Removes the node from the DOM tree
     */
    public void removeNode(boolean save) 
    {
        // With save false the caller can remove several pages and save the config once, as
        // Room.purgePages does.
        try 
        {
            // get the pages element
            Node pages = (Node)XPathFactory
                                .newInstance()
                                .newXPath()
                                .evaluate("/bluehome/pages", 
                                            Config.getConfigDocument(), 
                                            XPathConstants.NODE);
            // Remove page
            pages.removeChild( (Node)XPathFactory
                            .newInstance()
                            .newXPath()
                            .evaluate("page[@uid='" + mUID+ "']", 
                                        pages, 
                                        XPathConstants.NODE));
            if (save)
            	Config.saveConfig();
        } catch (XPathExpressionException e) 
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Save the node to the DOM 
     */
    public void saveNode() 
    {

        // A fresh element is built from the map, so every control element carries its position in
        // pos. The stored element is then replaced as a whole.
        org.w3c.dom.Element pageEl = Config.getConfigDocument().createElement(TAG);
        pageEl.setAttribute(ATTR_UID, getUID().toString());
        for ( Control ctrl : mControls.values())
        {
        	org.w3c.dom.Element element = Config.getConfigDocument().createElement(TAG_CONTROL);
        	element.setAttribute( ATTR_POS, mControls.getKey(ctrl).toString());
        	element.setAttribute( ATTR_UID, ctrl.getUID().toString());
        	pageEl.appendChild(element);
        }

        try 
        {
            // get the pages element
            Node pages = (Node)XPathFactory
                                .newInstance()
                                .newXPath()
                                .evaluate("/bluehome/pages", 
                                            Config.getConfigDocument(), 
                                            XPathConstants.NODE);
            // replace page
            Node pnode = (Node)XPathFactory
                    .newInstance()
                    .newXPath()
                    .evaluate("page[@uid='" + mUID+ "']", 
                            pages, 
                            XPathConstants.NODE);
            // The first save of a new page appends its element under pages.
            if ( pnode == null )
            	pages.appendChild(pageEl);

            else
            	pages.replaceChild(pageEl, pnode);
           	// This is not part of the else branch, so the config is saved after both the append
           	// and the replace.
           	Config.saveConfig();

        } 
        catch (XPathExpressionException e) 
        {
            e.printStackTrace();
        } 
        catch ( DOMException e) 
        {
        	// A DOM error here is only logged. The exception is thrown before saveConfig, so
        	// nothing is saved.
        	Log.i(TAG, "dom code: " + e.code);
        }
    }
}
