/*
 * Builds a horizontal menu bar from a MenuBarDescription. buildUI turns each described item into a
 * spacer, a label, an image or text button, or a view supplied by CreateMenuItemListener, and lays
 * a transparent touch-forwarding layer over that row. Buttons carry their item description in the
 * view tag, so onClick, and onMenuItemClick for the popup menu, both reach performOnAction, which
 * passes the item type and actions to MenuBarListener. In PHONE_DROPDOWN layout only types 0, 1, 8
 * and 9 stay in the row, and the rest become entries of a PopupMenu opened from an anchor image.
 * Type 9 labels are collected while building and refreshed from the listener's page label text
 * through isAtArticle.
 */
package com.ralvavan.dp.reader.gui.menubar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.widgets.RemoveableFrameLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

/**
 * Suppresses the lint warning about missing standard view constructors; the only constructor here
 * needs the description, listeners and layout type.
 */
@SuppressLint("ViewConstructor")
public class MenuBar extends RemoveableFrameLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener
{
	//
	// PUBLIC
	//
	public enum LayoutType{
		/**
		 * In this layout createButtonForItem loads the item's image path even when the item has no
		 * default image resource id.
		 */
		DEFAULT_LAYOUT,
		PHONE_LAYOUT,
		/**
		 * Keeps only items of types 0, 1, 8 and 9 in the row; every other item with a non-empty
		 * title becomes a popup menu entry.
		 */
		PHONE_DROPDOWN
	}
	
	/**
	 * Receives every button and popup action; getPageLabelDisplay supplies the text for type 9
	 * labels, and a null result leaves a label's current text unchanged.
	 */
	public static interface MenuBarListener extends EventListener {
        void onMenuAction(View button, int type, Collection<AveActionDescription> aveActions);
        
        public String getPageLabelDisplay();
    }

	/**
	 * Called with types 11, 12 and 13 while building and again on popup clicks for those types;
	 * returning null means no view is added or clicked.
	 */
	public static interface CreateMenuItemListener extends EventListener {
		View createView(int itemType);
	}
	
    /**
     * When null, clicks reach no one, the description's background image is ignored and image
     * buttons are created without their bitmap.
     */
    private MenuBarListener _menuBarListener;
    private CreateMenuItemListener _createMenuItemListener;
    
    private LayoutType _currentLayoutType = LayoutType.DEFAULT_LAYOUT;
    
    //
    // PRIVATE
    //
    private MenuBarDescription _menuBarDescription;
	/**
	 * Both popup fields are set only by buildDropDownList, so they stay null outside
	 * PHONE_DROPDOWN layout.
	 */
	private PopupMenu _menu;
	private ImageView _anchorPopupMenu;
	
	/**
	 * Holds every type 9 label added by buildUI so refreshDisplayedPage can rewrite their text.
	 */
	private ArrayList<TextView> _pagelabels;
    
    //cached values
    private int _bgColorTrans;
    /**
     * Horizontal padding of buttons and the dropdown anchor, 8 dp converted once; at a density of
     * 2 this is 16 px.
     */
    private int _paddingItem;
    
    // Listener on menubar to know when user touch somewhere
    private OnTouchListener _activityListener;
    
    /**
     * Constructor
     * 
     * @param context
     */
    public MenuBar(Context context, LayoutType layoutType, MenuBarDescription menubar, MenuBarListener listener, CreateMenuItemListener createlistener, boolean RTL)
    {
        super(context);

        _currentLayoutType = layoutType;
        
        _paddingItem = Pixels.convertDipsToPixels(8);
        _menuBarDescription = menubar;
        _menuBarListener = listener;
        _createMenuItemListener = createlistener;
        
        _pagelabels = new ArrayList<TextView>();
        // Runs last because buildUI reads the layout type, description, listeners, padding and
        // label list assigned above.
        buildUI(RTL);
    }

    /**
     * Only affects views built later and later popup clicks; item views already created stay as
     * they are.
     */
    public void setCreateMenuItemListener(CreateMenuItemListener listener) {
    	_createMenuItemListener = listener;
    }
    
	/**
	 * Rebuilds the bar from scratch; with RTL true the items are placed in reverse order.
	 */
	protected void buildUI(boolean RTL)
    {
        removeAllViews();

        // Bar type 2 gets a transparent background and no items or touch layer at all.
        if(_menuBarDescription.getBarType() == 2)
        {
			setBackgroundColor(Color.TRANSPARENT);
        }
        else
        {
        	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        	FrameLayout touchLayout = new FrameLayout(getContext());
        	touchLayout.setLayoutParams(layoutParams);
        	touchLayout.setBackgroundColor(0);
        	// Forwards touches to the activity listener and returns false so the touch is not
        	// consumed here and still reaches the item row underneath.
        	touchLayout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (_activityListener != null)
						_activityListener.onTouch(v, event);
					return false;
				}
			});
        	
            LinearLayout backgroundEffect = new LinearLayout(getContext());
            backgroundEffect.setLayoutParams(layoutParams);
            backgroundEffect.setOrientation(LinearLayout.HORIZONTAL);
            
            // The description's background image is used only when a menu bar listener is present;
            // otherwise bar types other than 0 get the default drawable and type 0 gets none.
            if(!TextUtils.isEmpty(_menuBarDescription.getBackgroundImageFilePath()) && _menuBarListener != null)
            {
                String backgroundImagePath = _menuBarDescription.getBackgroundImageFilePath();
                backgroundEffect.setBackgroundDrawable(new BitmapDrawable(BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), backgroundImagePath)));
            }
            else if(_menuBarDescription.getBarType() != 0)
            {
                backgroundEffect.setBackgroundResource(R.drawable.afdpreader_bg_menu_bar_v2);
            }
            
            
            List<MenuBarItemDescription> items = _menuBarDescription.getItems();
            
            // Appends a type -1337 item, rendered as a button, to the list returned by getItems().
            if(ReaderConstants.DEBUG_BAR) {
            	MenuBarItemDescription debugButton = new MenuBarItemDescription();
            	debugButton.setType(-1337);
            	items.add(debugButton);
            }
            
            if (RTL)
            {
            	// Collections.reverse reorders the list returned by getItems() in place, so the
            	// first item ends up at the right end.
            	Collections.reverse(items);
            }

            for (MenuBarItemDescription item : items)
            {
	    		// In dropdown layout any other type is left out of the row; buildDropDownList puts
	    		// it in the popup instead.
	    		if((_currentLayoutType == LayoutType.PHONE_DROPDOWN) && item.getType() != 1
	    				&& item.getType() != 0
	    				&& item.getType() != 8
	    				&& item.getType() != 9){
	    			continue;
	    		}
	    		
                View createdView = null;
                switch (item.getType()) {
		            case -1338 :
		            	createdView = createButtonForItem(item);
		            	break;
		            case -1337 :
		            	createdView = createButtonForItem(item);
		            	break;
		            case 0 :
		                // A weight of 1 makes the spacer take leftover width, so a spacer between
		                // two buttons pushes the second one to the far end.
		                createdView = new View(getContext());
		                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1f);
		                createdView.setLayoutParams(params);
		                break;
					case 1 :
						createdView = createButtonForItem(item);
						break;
		            case 2 :
		            	createdView = createButtonForItem(item);
		                break;
		            case 3 :
		            	createdView = createButtonForItem(item);
		                break;
		            case 4 :
		            	createdView = createButtonForItem(item);
		                break;
		            case 5 :
		                createdView = createButtonForItem(item);
		                break;
		            case 6 :
		                createdView = createButtonForItem(item);
		                break;
		            case 7 :
		                createdView = createButtonForItem(item);
		                break;
		            case 8 :
		                // Type 8 is a static label whose text is only the item title.
		                createdView = createLabelForItem(item);
		                break;
		            case 9 :
		                createdView = createLabelForItem(item);
		                // page labels are refreshed by refreshDisplayedPage()
		                _pagelabels.add((TextView) createdView);
		                break;
		            case 10 :
		                createdView = createButtonForItem(item);
		                break;
		            // these item views are built by the create listener
		            case 11 :
		            case 12 :
		            case 13 :
		            {
		            	if (_createMenuItemListener != null) {
		            		View listenerCreatedView = _createMenuItemListener.createView(item.getType());
		            		if (listenerCreatedView != null) {
		            			createdView = listenerCreatedView;
		            			setParamsForMenuBarItem(createdView);
		            		}
		            	}
		            }
		            break;
		            case 14 :
		                createdView = createButtonForItem(item);
		                break;
		            case 16 :
		            	createdView = createButtonForItem(item);
		                break;
		            case 19 :
		                createdView = createButtonForItem(item);
		                break;
		            case 20 :
		            	createdView = createButtonForItem(item);
		                break;
		            case 22 :
		            	createdView = createButtonForItem(item);
		                break;
		            case 23 :
		            	createdView = createButtonForItem(item);
		            	break;
		            case 24 :
		            	createdView = createButtonForItem(item);
		            	break;
		            case 29 :
		            	createdView = createButtonForItem(item);
		            	break;
		            case 30 :
		            	createdView = createButtonForItem(item);
		            	break;
		            // Unknown types are logged and produce no view.
		            default:
		            	Log.w("MenuBar", "Unknown menu item type : " +item.getType());
		                break;
                }
                
                // Views that already have a parent are skipped, because adding them again would
                // make addView throw.
                if(createdView != null && createdView.getParent() == null)
            		backgroundEffect.addView(createdView);				
            }
            
            if(_currentLayoutType == LayoutType.PHONE_DROPDOWN) {
            	// The anchor is appended after all row items, so it sits at the row's end.
            	backgroundEffect.addView(buildDropDownList());
            	
            	// Views for types 12 and 13 are added invisible and right-aligned to this frame
            	// itself rather than to the item row.
            	View createdView2 = _createMenuItemListener != null ? _createMenuItemListener.createView(12) : null;
            	if (createdView2 != null) {
            		createdView2.setVisibility(View.INVISIBLE);
            		
            		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            		lp2.gravity = Gravity.RIGHT;
            		createdView2.setLayoutParams(lp2);
	        		   		
            		if(createdView2.getParent() == null)
	        			addView(createdView2);
	            }
            	
            	createdView2 = _createMenuItemListener != null ? _createMenuItemListener.createView(13) : null;
            	if (createdView2 != null) {
            		createdView2.setVisibility(View.INVISIBLE);
            		
            		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            		lp2.gravity = Gravity.RIGHT;
            		createdView2.setLayoutParams(lp2);
	        		   		
            		if(createdView2.getParent() == null)
	        			addView(createdView2);
	            }
            }
            
            // The touch layer is added after the row, so it is drawn above it and receives touches
            // first.
            addView(backgroundEffect);
            addView(touchLayout);
            
            int backColor = _menuBarDescription.getColor();
            // Only the red, green and blue parts of the description colour are used;
            // setBackgroundMenuColor chooses the alpha.
            setBackgroundMenuColor(Color.red(backColor), Color.green(backColor), Color.blue(backColor));
        }
    }

    /**
     * Creates the image that opens the popup menu, fills the popup from the description and
     * returns the image for the caller to add.
     */
    protected View buildDropDownList() {
    	_anchorPopupMenu = new ImageView(getContext());

    	_anchorPopupMenu.setLayoutParams(new FrameLayout.LayoutParams(
    			LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

    	_anchorPopupMenu.setOnTouchListener(ButtonUtils.getFilterTouchListener());
    	_anchorPopupMenu.setImageResource(R.drawable.afdpreader_menubar_spinner_menu_v2);
    	_anchorPopupMenu.setScaleType(ScaleType.FIT_CENTER);
    	_anchorPopupMenu.setPadding(_paddingItem, 0, _paddingItem, 0);

    	setParamsForMenuBarItem(_anchorPopupMenu);

    	// Create a PopupMenu, giving it the clicked view for an anchor
    	_menu = new PopupMenu(getContext(), _anchorPopupMenu);

    	List<MenuBarItemDescription> items = _menuBarDescription.getItems();

    	for (MenuBarItemDescription item : items) {
    		// Types 0, 1, 8 and 9 are skipped because buildUI keeps them in the row.
    		if (item.getType() == 0
    				|| item.getType() == 1
    				|| item.getType() == 8
    				|| item.getType() == 9)
    			continue;

    		String itemTitle;
    		if (!TextUtils.isEmpty(item.getTitle()))
    			itemTitle = item.getTitle();
    		else
    			itemTitle = item.getDefaultTitle(getContext());

    		if (!TextUtils.isEmpty(itemTitle)) {
				// The item id is the item type, which onMenuItemClick later matches; entries
				// follow the list order, including any RTL reversal.
				_menu.getMenu().add(Menu.NONE, item.getType(), Menu.NONE, itemTitle);
			}
    	}

    	_menu.setOnMenuItemClickListener(this);
    	
    	_anchorPopupMenu.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			_menu.show();
    		}
    	});
    	
    	return _anchorPopupMenu;
    }
    /**
     * Always returns true, so touches reaching the bar itself are consumed and not passed to views
     * behind it.
     */
    public boolean onTouchEvent(android.view.MotionEvent event) 
    {   
       //To make sure we don't propagate this event
       super.onTouchEvent(event);
       return true;
    };
    public void isAtArticle(int numArticle)
    {

        // Refreshes each collected page label from the listener.
        refreshDisplayedPage();
    }

    private void refreshDisplayedPage()
    {
        for(int x=0;x<_pagelabels.size();x++)
        {
            TextView label = _pagelabels.get(x);

            // The listener is asked twice per label; a null result keeps the existing text.
            if(_menuBarListener != null && _menuBarListener.getPageLabelDisplay() != null)
            {
                label.setText(_menuBarListener.getPageLabelDisplay());
            }
        }
    }


    //
    // MENU BUTTONS
    //
    private void setParamsForMenuBarItem(View v) {
    	// Replaces any existing params with wrap-content width, full height and a 3 dp margin on
    	// every side, as required for children of the LinearLayout row.
    	LinearLayout.LayoutParams layoutParams;
    	layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        
        int margin = Pixels.convertDipsToPixels(3);
		layoutParams.leftMargin = margin;
		layoutParams.rightMargin = margin;
		layoutParams.topMargin = margin;
		layoutParams.bottomMargin = margin;
        v.setLayoutParams(layoutParams);
    }
    
    /**
     * Builds a bold, 16 sp, single-line label that ends with an ellipsis when too long; it uses
     * the same 3 dp margins as buttons.
     */
    private TextView createLabelForItem(MenuBarItemDescription item)
    {
        TextView result = new TextView(getContext());
        
       	LinearLayout.LayoutParams paramsResult = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
       	int margin = Pixels.convertDipsToPixels(3);
		paramsResult.leftMargin = margin;
		paramsResult.rightMargin = margin;
		paramsResult.topMargin = margin;
		paramsResult.bottomMargin = margin;
		
        result.setLayoutParams(paramsResult);
        
        result.setGravity(Gravity.CENTER);
        
        result.setTypeface(Typeface.DEFAULT_BOLD);
        
        result.setTextColor(item.getTextColor());
        result.setTextSize(16);
        
        result.setSingleLine(true);
        result.setEllipsize(TruncateAt.END);
        
        int paddingLR = Pixels.convertDipsToPixels(3);
        result.setPadding(paddingLR, 0, paddingLR, 0);
        
        if(item.getType() == 9)
            result.setText(item.getTitle());
        else
            result.setText(item.getTitle());
        
        return result;
    }
    
    /**
     * Returns an image button when a bitmap can be loaded and a text button otherwise; either way
     * it is clickable and tagged with the item.
     */
    private View createButtonForItem(MenuBarItemDescription item)
    {
        View result;
        
        //get bitmap representing image button
        boolean needBackground = true;
        Bitmap imageButtonBitmap = null;
        
        //load bitmap defined in descriptor
        if((item.getDefautImageResourceId() != -1 && _currentLayoutType != LayoutType.DEFAULT_LAYOUT) || 
        		_currentLayoutType == LayoutType.DEFAULT_LAYOUT) {
            String path = item.getImageFilePath();
            if(!TextUtils.isEmpty(path)) {
                imageButtonBitmap = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), path);
                
                // The default resource is used only when the path is non-empty but fails to
                // decode, and such buttons get no background.
                if(imageButtonBitmap == null && item.getDefautImageResourceId() != -1)
                {
                    imageButtonBitmap = BitmapFactory.decodeResource(getContext().getResources(), item.getDefautImageResourceId());
                    needBackground = false;
                }
            }
        }
        
        // Without a bitmap a text button shows the item title, or the default title when the title
        // is empty.
        if(imageButtonBitmap == null)
        {
            result = new Button(getContext());
            ((Button)result).setGravity(Gravity.CENTER);
            ((Button)result).setSingleLine(true);
            ((Button)result).setEllipsize(TruncateAt.END);
            ((Button)result).setTextColor(item.getTextColor());
            if(!TextUtils.isEmpty(item.getTitle()))
                ((Button)result).setText(item.getTitle());
            else
                ((Button)result).setText(item.getDefaultTitle(getContext()));
        }
        else
        {
            // Image buttons are at least 50 dp wide and scale the bitmap down to fit without
            // cropping.
            result = new ImageView(getContext());
            result.setMinimumWidth(Pixels.convertDipsToPixels(50));
            ((ImageView)result).setScaleType(ScaleType.CENTER_INSIDE);
            
            // Without a menu bar listener the bitmap is loaded but never shown.
            if(_menuBarListener != null)
                ((ImageView)result).setImageBitmap(imageButtonBitmap);
        }
        
		// Clicks go to onClick, which finds the item through the tag set below.
		result.setOnClickListener(this);
		result.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        
    	setParamsForMenuBarItem(result);
        
        result.setPadding(_paddingItem, 0, _paddingItem, 0);
        
        // Only image buttons that fell back to the default resource skip the background.
        if(needBackground)
        {
            // bg
        	if (item.getBackgroundFilePath() != null)
        	{
    			Bitmap bmp = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), item.getBackgroundFilePath());
    			if (bmp != null)
    			{
    				Drawable drawable;
    				
	    			// A ".9." path is treated as a nine-patch only if the decoded bitmap carries a
	    			// valid chunk; otherwise it is drawn as a plain bitmap.
	    			if (item.getBackgroundFilePath().contains(".9."))
	    			{
		    			byte[] chunk = bmp.getNinePatchChunk();
		    			boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
		    			
		    			if (!isNinePatch)
		    				drawable = new BitmapDrawable(getResources(), bmp);
		    			else
		    				drawable = new NinePatchDrawable(getResources(), bmp, chunk, new Rect(), null);
	    			}
	    			else
	    			{
	    				drawable = new BitmapDrawable(getResources(), bmp);
	    			}
	    			
	    			if (drawable != null)
	    				AQViewUtils.setBackgroundDrawable(result, drawable);
    			}
        	}
        	else
        	{
        		// Items without a background path get the default button drawable; a path that
        		// fails to decode leaves no background.
        		result.setBackgroundResource(R.drawable.afdpreader_menu_bar_button);
        	}
        }
        
        result.setTag(item);
        
        return result;
    }

    //
    // PUBLIC
    //
    public FrameLayout.LayoutParams createLayoutParams()
    {
        //show menubar
        FrameLayout.LayoutParams paramsMenuBar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, com.ralvavan.framework.utils.view.Pixels.convertDipsToPixels(_menuBarDescription.getHeight()));
        // Height is the description height in dp converted to pixels; position 0 anchors the bar
        // to the bottom, 1 to the top, and any other value leaves the default gravity.
        if(_menuBarDescription.getPosition() == 0)
        {
            paramsMenuBar.gravity = Gravity.BOTTOM;
        }
        else if(_menuBarDescription.getPosition() == 1)
        {
            paramsMenuBar.gravity = Gravity.TOP;
        }
        
        return paramsMenuBar;
    }
    
    /**
     * Translucent bars use alpha 192 instead of 255, so red 255, 0, 0 becomes 0xC0FF0000; the
     * result is kept for getBgColorTrans.
     */
    public void setBackgroundMenuColor(int red, int green, int blue)
    {
        int alpha = 255;
        if(_menuBarDescription.isTranslucent())
            alpha = 192;
        _bgColorTrans = Color.argb(alpha, red, green, blue);
        
        setBackgroundColor(_bgColorTrans);
    }
    
    @Override
    public void onClick(View v)
    {
        // Views without an item description tag are ignored.
        if(v.getTag() instanceof MenuBarItemDescription)
        {
            performOnAction((MenuBarItemDescription)v.getTag(), v);
        }
    }
    
    
    /**
     * Finds the first item whose type equals the clicked id; types 11, 12 and 13 ask the listener
     * for a view and click it, and other types report the action with the anchor as sender.
     */
    @Override
	public boolean onMenuItemClick(MenuItem menuItem) {
    	
    	List<MenuBarItemDescription> items = _menuBarDescription.getItems();
    	
    	for (MenuBarItemDescription item : items) {
    		if (item.getType() == menuItem.getItemId()) {
    			if (item.getType() == 12
    					|| item.getType() == 11
    					|| item.getType() == 13) {
    				if (_createMenuItemListener != null) {
    					View createdView = _createMenuItemListener.createView(item.getType());
    					if (createdView != null)
    						createdView.performClick();
    				}	
    			}
    			else
    				performOnAction(item, _anchorPopupMenu);
    			
    			return true;
    		}
    	}

		// False tells PopupMenu that no item matched and the click was not handled.
		return false;
	}

	/**
	 * Replacing the listener does not reload images or backgrounds already built without one.
	 */
	public void setMenuBarListener(MenuBarListener listener)
    {
        _menuBarListener = listener;
    }
    
	public void performOnAction (MenuBarItemDescription menuItem, View sender)
	{
		// Does nothing when no listener is set.
		if(_menuBarListener != null)
            _menuBarListener.onMenuAction(sender, menuItem.getType(), menuItem.getAveActions());
	}
	
	/**
	 * Setter for activity listener
	 * 
	 * @param l The listener
	 */
	public void setOnActivityListener(OnTouchListener l) {
		// Receives each touch that reaches the touch layer; bar type 2 has no such layer, so it
		// never gets called there.
		_activityListener = l;
	}
	
	// Getter to expose color of menubar to main reader view
	public int getBgColorTrans() {
		// Zero until setBackgroundMenuColor has run, which buildUI skips for bar type 2.
		return _bgColorTrans;
	}
	
	// Getter to expose height of menubar
	public int getMenuBarHeight() {
		// Returned in dp, unlike createLayoutParams, which converts it to pixels.
		return _menuBarDescription.getHeight();
	}
}
