/*
 * Shows a room's pages in a pager by creating one PageFragment per page, passing the page's UID
 * and the room's favorites flag as arguments. Each created fragment is kept in a list so that
 * setRoom can remove them all in one transaction before switching rooms. Because getItemPosition
 * returns POSITION_NONE, every notifyDataSetChanged rebuilds all pages. A room must be set before
 * the pager calls getCount or getItem, since both read mRoom.
 */
package biz.drameza.bluehome.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;

import biz.drameza.bluehome.fragments.PageFragment;
import biz.drameza.bluehome.model.Room;
import biz.drameza.log.Log;

import java.util.ArrayList;

public class PageFragmentAdapter extends FragmentStatePagerAdapter {

    private Room mRoom;

    FragmentManager mFm;

    ArrayList<PageFragment> mFragmentList=new ArrayList<PageFragment>();

    public PageFragmentAdapter(FragmentManager fm){
        super(fm);
        mFm=fm;
    }

    public void setRoom(Room room)
    {
        // The old fragments are removed first, while they still refer to the old room's pages, and
        // only then are those pages cleared.
        removeAllfragments();

        // clear old room
        if(this.mRoom!=null){
            mRoom.clearPages();
        }
        this.mRoom=room;
        notifyDataSetChanged();
    }

    public void removeItem(int position){
        // The page is cleared before it is removed from the room, so position must still be a
        // valid index at that point.
        mRoom.getPage(position).clear();
        mRoom.removePage(position);
        notifyDataSetChanged();
    }

    public void addItem(){
        mRoom.addNewPage();
        notifyDataSetChanged();
    }

    /**
     * Clear all views from memory
     */
    public void clear()
    {
        if(mRoom!=null)mRoom.clearPages();
    }


    /** Returns the fragment to display for that page */
    @Override
    public Fragment getItem(int position)
    {
        Log.i("PageFragmentAdapter", "getItem: "+position);

        PageFragment f=new PageFragment();
        Bundle args=new Bundle();
        args.putString("pageuid",mRoom.getPage(position).getUID().toString());
        args.putBoolean("isfavorite",mRoom.isFavoritesRoom());
        f.setArguments(args);

        // Add fragment to list of fragments
        mFragmentList.add(f);

        return f;
    }

    /** {@inheritDoc} */
    @Override
    public int getCount()
    {
        return mRoom.getPageCount();
    }

    private void removeAllfragments(){

        if(mFragmentList!=null){
            //remove all previous fragments
            FragmentTransaction ft=mFm.beginTransaction();
            for(Fragment fragment:(mFragmentList)){
                if(fragment!=null){
                    ft.remove(fragment);
                }
            }
            ft.commit();
            mFragmentList.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object){
        // Without this, the pager would keep stale fragments after a page is added or removed.
        return POSITION_NONE;
    }
}
