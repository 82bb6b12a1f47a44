/*
 * Keeps one off-screen ARGB bitmap the size of the view, draws each Pop into it once, and has
 * onDraw only copy that bitmap to the screen, optionally through a zero-saturation filter. The pop
 * list decides what the frame shows: later entries are painted over earlier ones. Removing a pop
 * wipes the bitmap with a CLEAR-mode paint and repaints every remaining pop in list order. Hit
 * tests walk the list from its end, so the pop drawn on top wins.
 */
package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.widget.PopLayout.Pop;
import me.welvilix.rescache.MyImageLoader;
import me.welvilix.rescache.ResCache;

public class PopFrameView extends View {
	private List<Pop> pList;
	Bitmap bm;
	private int pWidth;
	private int pHeight;
	private Paint cleaner;
	Bitmap frame;
	Canvas fCanvas;
	private Paint fPaint;
	private MyImageLoader iLoader;
	private boolean isGrey;
	private Paint pPaint;
	private AssetManager assMgr;
	boolean flag;
	private StrokeTextView stv;

	public PopFrameView(Context context, int width, int height, List<Pop> pList, StrokeTextView stv) {
		super(context);
		pWidth = width;
		pHeight = height;
		assMgr = context.getAssets();
		iLoader =new MyImageLoader(context);
		fPaint = new Paint();
		pPaint = new Paint();
		pPaint.setAntiAlias(false);
		pPaint.setFilterBitmap(true);
		pPaint.setDither(true);
		this.stv=stv;
		// init must run before the loop below, because drawPop draws into fCanvas.
		init(width,height);
		if (pList == null)
			pList = new ArrayList<Pop>();
		this.pList = pList;
		for (Pop pop : pList) {
			drawPop(pop);
		}

	}

	public void setGrey(boolean isGrey) {
		if (this.isGrey != isGrey) {
			this.isGrey = isGrey;
			if (isGrey) {
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				ColorMatrixColorFilter filter=new ColorMatrixColorFilter(cm);
				fPaint.setColorFilter(filter);

			} else {
				// A fresh Paint has no color filter, so the frame is shown in full color again.
				fPaint = new Paint();
			}
		}
		invalidate();
	}

	private void init(int width, int height) {
		cleaner=new Paint();
		cleaner.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		try {
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
			frame = null;
		} catch (Error e) {
			e.printStackTrace();
			frame = null;
		}
		// If allocation failed, an unbacked Canvas still lets drawPop and the clears run without a
		// null check, while onDraw skips the blit.
		fCanvas = frame == null ? new Canvas() : new Canvas(frame);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (frame != null) {
			canvas.drawBitmap(frame, 0, 0, fPaint);
		}
		super.onDraw(canvas);
	}
	private void drawPop(Pop pop) {
		Log.d("demo2","pop:"+pop.popId );
		String path = pop.path;
		if (DrawItemType.WRITE.equals(pop.type)) {
			bm = stv.getTextBm();
		} else {
			ResCache cache=new ResCache(path,iLoader,null);
			bm = getBitmap(path, cache);
		}
		if(bm != null){
			if(pop.convert){
				bm = BitmapUtil.convertBitmap(bm);
			}
			// A 100x50 bitmap placed in a 200x100 rect gives scales of 2 and 2. After scaling, the
			// image covers the rect's size at the origin, so it is rotated about the rect's half
			// size and then moved to the rect's top-left.
			float scaleX = pop.rect.width()/(float)bm.getWidth();
			float scaleY = pop.rect.height()/(float)bm.getHeight();
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY);
			matrix.postRotate(pop.degrees,  pop.rect.width()/2f,  pop.rect.height()/2f);
			matrix.postTranslate( pop.rect.left,  pop.rect.top);
			fCanvas.drawBitmap(bm, matrix, pPaint);
			// The pixels now live in frame, so the source bitmap is recycled; a later redraw loads
			// it again.
			bm.recycle();
			bm = null;
		}
	}
	private Bitmap getBitmap(String rid,ResCache res){
		Bitmap drawBm = null;
		if(res != null){
			if (res.inAss()) {
				drawBm = BitmapUtil.getSrcBmByAss(assMgr, rid);
			} else {
				drawBm = BitmapUtil
						.getBitmapByPath(res.getCachePath());
			}
			
		}
		return drawBm;
	}
	public void addPop(Pop pop) {
		if(pop!=null){
			pList.add(pop);
			drawPop(pop);
		}
	}

	public List<Pop> getPopList() {
		return pList;
	}

	private Pop getClickPop(int x, int y) {
		Pop pop=null;
		// Counts down from the end so the topmost pop is found first.
		for (int i = pList.size(); i > 0; i--) {
			pop = pList.get(i - 1);
			if (checkRect(x, y, pop))
				return pop;
		}
		return null;
	}
	
	private void remove(Pop pop){
		pList.remove(pop);
		fCanvas.drawPaint(cleaner);
		for(Pop temp:pList){
			drawPop(temp);
		}
	}
	/**
	 * Takes the pop under the point out of the list and the frame and returns it, or returns null
	 * if no pop is there.
	 */
	public Pop changeFocus(int x, int y) {
		Pop focus = getClickPop(x, y);
		if(focus!=null)
			remove(focus);
		return focus;
	}
	
	public void clearFrame(){
		pList.clear();
		fCanvas.drawPaint(cleaner);
		invalidate();
	}

	public Pop changeFocus(Pop pop) {
		if(pop!=null)
			remove(pop);
		return pop;
	}

	private boolean checkRect(int x, int y, Pop pop) {
		// The comparisons are strict, so a point exactly on an edge does not hit.
		if (x > pop.rect.left && x < pop.rect.right && y > pop.rect.top
				&& y < pop.rect.bottom)
			return true;
		return false;
	}
}
