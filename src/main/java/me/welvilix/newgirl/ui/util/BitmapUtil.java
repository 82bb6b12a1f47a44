/*
 * Decodes, transforms, composites and saves Android bitmaps for the avatar editor. The main path
 * runs through buildPic, which loads a style's resources, applies a saved CopyModel to the shared
 * group map, and passes it to realWelviLix. realWelviLix paints the body, an assembled head and
 * optional pop-ups onto a REAL_WIDTH×REAL_HEIGHT canvas. Each piece comes from app assets first,
 * then from the image loader's server, or from a file. Saving runs on background threads and
 * reports back through a Handler using the BM_HANDLER_* codes. Other helpers read EXIF rotation,
 * downsample local photos to screen size and crop photos to the canvas aspect ratio.
 */
package me.welvilix.newgirl.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.CopyPop;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ItemModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.widget.DrawItemMgr;
import me.welvilix.newgirl.ui.widget.StrokeTextView;
import me.welvilix.newgirl.ui.widget.WelviLixCanvas;
import me.welvilix.newgirl.ui.widget.PopLayout.Pop;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.rescache.MyImageLoader;
import me.welvilix.rescache.ResCache;

/**
 * Stateless static helpers, except for drawMgr, which realWelviLix replaces on every render.
 */
public class BitmapUtil {
    /**
     * Size of every rendered avatar and cropped background.
     */
    public static final int REAL_WIDTH = 640;
    /**
     * Together with REAL_WIDTH this gives an aspect ratio of 1136/640 = 1.775, which photo2bg
     * crops to.
     */
    public static final int REAL_HEIGHT = 1136;
    /**
     * File name saveTmp writes into the app cache directory; each call deletes the previous file
     * first.
     */
    public static final String TMP_BM_NAME = "tmp_bitmap.jpg";
    /**
     * Message.what codes sent to the caller's Handler by saveImage and saveTmp; a failure message
     * carries no obj, the others carry the saved path.
     */
    public static final int BM_HANDLER_SAVE_FAIL = 777;
    public static final int BM_HANDLER_SAVE_TMP = 888;
    public static final int BM_HANDLER_SAVE_DONE = 999;
    /**
     * Type argument for saveImage: DEFAULT writes JPEG and reports SAVE_DONE, TMP writes PNG and
     * reports SAVE_TMP, ALPHA writes PNG and reports SAVE_DONE.
     */
    public static final int SAVE_DEFAULT = 0;
    public static final int SAVE_TMP = 1;
    public static final int SAVE_ALPHA = 2;
    /**
     * Layout of the item rectangles for the current render; realWelviLix builds a new one for each
     * call from the canvas size and the group map.
     */
    private static DrawItemMgr drawMgr;

    /**
     * Options for thumbnails: RGB_565 halves memory per pixel but drops alpha; 300 ms fade-in,
     * with memory and disk caching.
     */
    public static DisplayImageOptions getDisplayImageOptions() {
        return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logogirl_gray)
                .showImageOnFail(R.drawable.unconnected_pic_gray).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(300)).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).build();
    }

    /**
     * Same options as above but decoded as ARGB_8888, so images with transparency keep their
     * alpha.
     */
    public static DisplayImageOptions getHDisplayImageOptions() {
        return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logogirl_gray)
                .showImageOnFail(R.drawable.unconnected_pic_gray).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(300)).bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true).build();
    }

    /**
     * Returns bm itself, not a copy, when the target is wider than the source or either size is
     * below 1. Only the width is compared, so upscaling in height alone still scales. In the
     * scaling case the source is recycled, so the caller must not use bm afterwards.
     */
    public static Bitmap resizedBitmap(Bitmap bm, int mWidth, int mHeight) {
        if (bm == null)
            return null;
        int w = bm.getWidth();
        if (mWidth > w || mWidth < 1 || mHeight < 1)
            return bm;
        Bitmap bitmap = Bitmap.createScaledBitmap(bm, mWidth, mHeight, false);
        bm.recycle();
        return bitmap;
    }

    /**
     * Decodes the resource at the density Android picks for it, then applies resizedBitmap's rules
     * to the result.
     */
    public static Bitmap getBitmapById(Resources res, int mWidth, int mHeight, int id) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        SoftReference<Bitmap> bm = new SoftReference<Bitmap>(BitmapFactory.decodeResource(res, id, opt));
        return resizedBitmap(bm.get(), mWidth, mHeight);
    }

    /**
     * Reads and decodes the whole file, then resizes it; a null from the read or decode passes
     * through unchanged.
     */
    @SuppressLint("NewApi")
    public static Bitmap getBitmapByPath(int mWidth, int mHeight, String path) {
        return resizedBitmap(getBitmapByPath(path), mWidth, mHeight);
    }

    /**
     * Reads the file fully into memory before decoding. Read failures, decode exceptions and
     * Errors such as OutOfMemoryError all end in null.
     */
    public static Bitmap getBitmapByPath(String path) {
        if (path == null)
            return null;
        Bitmap bitmap = null;
        byte[] data = null;
        try {
            try {
                data = FileUtil.readBytes(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data == null)
                return null;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Recolours every non-zero pixel to color while keeping its own alpha. Example: pixel
     * 0x80123456 with color 0x00FF0000 gives 0xFF0000 | 0x80000000 = 0x80FF0000. Alpha bits in
     * color are OR-ed in as well, so color should carry no alpha. Only pixels equal to 0
     * (transparent black) stay as they are. The result is a new ARGB_4444 bitmap, and the input is
     * left untouched.
     */
    public static final Bitmap changeImageColor(Bitmap bitmap, int color) {
        int bitmap_w = bitmap.getWidth();
        int bitmap_h = bitmap.getHeight();
        int[] arrayColor = new int[bitmap_w * bitmap_h];
        int count = 0;
        for (int i = 0; i < bitmap_h; i++) {
            for (int j = 0; j < bitmap_w; j++) {
                int colorP = bitmap.getPixel(j, i);
                if (colorP != 0) {
                    colorP = color | (colorP & 0xFF000000);
                }
                arrayColor[count] = colorP;
                count++;
            }
        }
        return Bitmap.createBitmap(arrayColor, bitmap_w, bitmap_h, Config.ARGB_4444);
    }

    /**
     * pixelHSV is used only as scratch: colorToHSV overwrites it for every pixel before HSVToColor
     * rebuilds the colour. As a result, the output pixels come back opaque from HSVToColor.
     */
    public static Bitmap convertColorHSVColor(Bitmap src, float[] pixelHSV) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] mapSrcColor = new int[w * h];
        int[] mapDestColor = new int[w * h];
        src.getPixels(mapSrcColor, 0, w, 0, 0, w, h);
        int index = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Color.colorToHSV(mapSrcColor[index], pixelHSV);
                mapDestColor[index] = Color.HSVToColor(pixelHSV);
                index++;
            }
        }
        // getConfig returns null for some formats, and createBitmap needs a config, so RGB_565 is
        // used as the fallback.
        Bitmap.Config destConfig = src.getConfig();
        if (destConfig == null)
            destConfig = Config.RGB_565;
        return Bitmap.createBitmap(mapDestColor, w, h, destConfig);
    }

    /**
     * Returns null if any of the three bitmaps is null or if drawing throws. The result always has
     * the mask's size, so parts of src beyond it are clipped.
     */
    public static Bitmap doMask(Bitmap src, Bitmap bg, Bitmap mask, int xOffset, int yOffset, Paint colorPaint) {
        try {
            if (src == null || bg == null || mask == null)
                return null;
            int w = mask.getWidth();
            int h = mask.getHeight();

            // ARGB_8888 keeps the alpha produced by the mask pass.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
            Canvas mCanvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            mCanvas.drawColor(Color.TRANSPARENT);
            mCanvas.drawBitmap(mask, 0, 0, paint);

            paint.setXfermode(null);
            // A caller-supplied colorPaint, for example one with a colour filter, replaces the
            // default paint when src is drawn.
            if (colorPaint != null) {
                paint = colorPaint;
            }
            mCanvas.drawBitmap(src, 0, 0, paint);

            return bitmap;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates dir if it is missing and writes dir/name, replacing any existing file. alpha selects
     * PNG, whose quality value is ignored, and otherwise JPEG at quality 60. Returns compress's
     * result, and false on I/O or state errors. The stream is always closed in finally.
     */
    static boolean save(Bitmap bm, String dir, String name, boolean alpha) {
        FileOutputStream fos = null;
        try {
            File file = new File(dir);
            if (!file.exists())
                file.mkdirs();
            fos = new FileOutputStream(dir + "/" + name);
            if (fos != null) {
                if (alpha) {
                    return bm.compress(Bitmap.CompressFormat.PNG, 60, fos);
                } else
                    return bm.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Same as save, but always lossless PNG; returns false when the file can't be opened or
     * written.
     */
    public static boolean savePng(Bitmap bm, String dir, String name) {
        FileOutputStream fos = null;
        try {
            File file = new File(dir);
            if (!file.exists())
                file.mkdirs();
            fos = new FileOutputStream(dir + "/" + name);
            if (fos != null) {
                return bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Shortcut for saveImage with SAVE_DEFAULT: JPEG output, the share dialog for a DrawHandler,
     * then SAVE_DONE.
     */
    public static String saveImage(final Context context, final Bitmap bm, final String dir, final String name,
                                   final Handler handler) {
        return saveImage(context, bm, dir, name, handler, SAVE_DEFAULT);
    }

    /**
     * Returns the target path at once, before the background thread has written anything, so the
     * file may not exist yet. If there is no sdcard, nothing is written and no message is sent at
     * all. The bitmap must not be recycled until the thread finishes.
     */
    public static String saveImage(final Context context, final Bitmap bm, final String dir, final String name,
                                   final Handler handler, final int type) {
        new Thread() {
            @Override
            public void run() {
                String path;
                if (FileUtil.hasSdcard()) {
                    // TMP and ALPHA saves go to PNG so transparency survives; DEFAULT saves go to
                    // JPEG.
                    boolean save = save(bm, dir, name, type == SAVE_TMP || type == SAVE_ALPHA);
                    if (save) {
                        path = dir + "/" + name;
                        if (handler != null) {
                            if (type == SAVE_DEFAULT) {
                                // Only the drawing screen's handler gets the share dialog. It is
                                // posted as a Runnable so it runs on the handler's thread, and it
                                // is queued before the SAVE_DONE message.
                                if (handler instanceof DrawCanvasActivity.DrawHandler) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            ((DrawCanvasActivity.DrawHandler) handler).showPopShareDialog(path, context);
                                        }
                                    });
                                }
                                Message msg = new Message();
                                msg.what = BM_HANDLER_SAVE_DONE;
                                msg.obj = dir + "/" + name;
                                handler.sendMessage(msg);
                            } else if (type == SAVE_TMP) {
                                Message msg = new Message();
                                msg.what = BM_HANDLER_SAVE_TMP;
                                msg.obj = dir + "/" + name;
                                handler.sendMessage(msg);
                            } else if (type == SAVE_ALPHA) {
                                Message msg = new Message();
                                msg.what = BM_HANDLER_SAVE_DONE;
                                msg.obj = dir + "/" + name;
                                handler.sendMessage(msg);
                            }
                        }
                    } else {
                        // A failed write reports SAVE_FAIL with no path.
                        if (handler != null)
                            handler.sendEmptyMessage(BM_HANDLER_SAVE_FAIL);
                    }
                }
            }
        }.start();
        return dir + "/" + name;
    }

    /**
     * Always writes JPEG to the cache directory, which needs no sdcard check. The directory is
     * resolved on the calling thread and the write happens on a new thread. When a handler is
     * given, it always receives exactly one message: SAVE_DONE with the path, or SAVE_FAIL.
     */
    public static void saveTmp(final Context context, final Bitmap bm, final Handler handler) {
        final String dir = context.getCacheDir().getAbsolutePath();
        final String path = dir + "/" + TMP_BM_NAME;
        new Thread() {
            @Override
            public void run() {
                File file = new File(path);
                // The old temp file is deleted first, so a failed save leaves no stale image
                // behind that SAVE_DONE listeners could pick up.
                if (file != null && file.exists())
                    file.delete();
                boolean save = save(bm, dir, TMP_BM_NAME, false);
                if (handler != null) {
                    if (save) {
                        Message msg = new Message();
                        msg.what = BM_HANDLER_SAVE_DONE;
                        msg.obj = path;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(BM_HANDLER_SAVE_FAIL);
                    }
                }
            }
        }.start();
    }

    /**
     * Renders the final avatar at REAL_WIDTH×REAL_HEIGHT from the selections in mgr. width and
     * height are the editor's screen size, and rectf is the visible area that pop coordinates are
     * relative to. Returns null if a needed server image can't be loaded or if anything throws,
     * including OutOfMemoryError. textBm stays owned by the caller.
     */
    public static Bitmap realWelviLix(HashMap<DrawItemType, GroupModel> mgr, List<Pop> pList, int width, int height,
                                     String photoPath, boolean custom, Bitmap textBm, RectF rectf) {
        Bitmap rBitmap = null;
        try {
            MyImageLoader iLoader = new MyImageLoader(MyApp.app());
            int bWidth = REAL_WIDTH;
            int bHeight = REAL_HEIGHT;

            rBitmap = Bitmap.createBitmap(bWidth, bHeight, Config.ARGB_8888);
            Canvas rCanvas = new Canvas(rBitmap);

            // Must run before any getItemModel call below, because every rectangle used for the
            // head comes from this layout.
            drawMgr = new DrawItemMgr(bWidth, bHeight, mgr);

            GroupModel bodyGroup = mgr.get(DrawItemType.HAND);
            GroupModel eGroup = mgr.get(DrawItemType.EMOJI);
            GroupModel mGroup = mgr.get(DrawItemType.MOUTH);

            GroupModel faceG = mgr.get(DrawItemType.FACE);

            // Hue 359 means grayscale: saturation 0 is applied to the body/head paint and also to
            // the pop paint. Any other value shifts the hue of body and head only.
            int hue = bodyGroup.getHue();

            Paint bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bPaint.setAntiAlias(false);

            bPaint.setFilterBitmap(true);
            bPaint.setDither(true);

            Paint gPaint = new Paint(bPaint);
            Paint hPaint = new Paint(bPaint);
            if (hue == 359) {

                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

                gPaint.setColorFilter(filter);
                hPaint.setColorFilter(filter);
            } else if (hue != 359) {
                // Maps 0..359 to -180..179 so the shift goes the short way round the colour wheel;
                // for example 200 becomes -160.
                if (hue > 179) {
                    hue -= 360;
                }
                hPaint.setColorFilter(ColorFilterGenerator.adjustHue(hue));
            }

            RectF rRectF = new RectF(0, 0, bWidth, bHeight);

            AssetManager am = MyApp.app().getAssets();

            Item bodyItem = null;
            // A hidden body group takes its item from a separate list, indexed by the same
            // subIndex.
            if (bodyGroup.isHide())
                bodyItem = bodyGroup.getHideList().get(bodyGroup.getSubIndex());
            else
                bodyItem = bodyGroup.getResList().get(bodyGroup.getSubIndex());

            String bodyPath = bodyItem.rid;
            Bitmap bodyBitmap = getSrcBmByAss(am, bodyPath);
            // Missing from assets: the file name after the last '/' is appended to the server URL.
            // Example: "a/b/hand3.png" becomes the server URL + "hand3.png". If that download
            // fails, the whole render returns null instead of drawing the avatar without its body.
            if (bodyBitmap == null && !TextUtils.isEmpty(bodyPath)) {
                String url = iLoader.getServerUrl() + bodyPath.substring(bodyPath.lastIndexOf("/") + 1);
                bodyBitmap = iLoader.getSrcBitmap(url);
                if (bodyBitmap == null)
                    return null;
            }

            if (bodyBitmap != null) {
                // The body is stretched over the whole canvas and uses the hue paint.
                rCanvas.drawBitmap(bodyBitmap, null, rRectF, hPaint);
                bodyBitmap.recycle();
            }
            // The body item places the head: headScale sizes it, (bodyX, bodyY) is where the face
            // anchor lands, and rotation turns it.
            float headScale = (float) bodyItem.scale;
            int faceX = faceG.getResList().get(faceG.getSubIndex()).x;

            int faceY = faceG.getResList().get(faceG.getSubIndex()).y;

            int bodyX = bodyItem.x;
            int bodyY = bodyItem.y;

            RectF frf = drawMgr.getItemModel(DrawItemType.FACE).getRectF();
            RectF hrf = drawMgr.getItemModel(DrawItemType.HAIR).getRectF();
            // Top-left of the head so that the face anchor meets the body point. Example: bodyY
            // 300, faceY 20, headScale 0.5, frf.top 100 gives 300 − 10 − 50 = 240.
            float basetop = bodyY - faceY * headScale - frf.top * headScale;
            float baseleft = bodyX - faceX * headScale - frf.left * headScale;

            // The head box is the hair rectangle scaled by headScale, because the hair bitmap
            // defines the head canvas.
            float ht = basetop;
            float hb = basetop + hrf.height() * headScale;
            float hl = baseleft;
            float hr = baseleft + hrf.width() * headScale;

            RectF headRectF = new RectF(hl, ht, hr, hb);
            ItemModel imMouth = drawMgr.getItemModel(DrawItemType.MOUTH);
            // The mouth's vertical offset is converted from editor pixels to render pixels before
            // its rectangle is read.
            imMouth.setOtPix((int) (mGroup.getOffset() / height * REAL_HEIGHT));
            RectF mRect = imMouth.getRectF();

            float mt = (mRect.top * headScale) + ht;
            float ml = (mRect.left * headScale) + hl;
            float mb = (mRect.bottom * headScale) + ht;
            float mr = (mRect.right * headScale) + hl;
            RectF mouthRectF = new RectF(ml, mt, mr, mb);

            // Rotation pivot in scaled head coordinates (before translation), which is the face
            // anchor, so the head turns about the point attached to the body.
            float rotateX = faceX * headScale + frf.left * headScale;
            float rotateY = faceY * headScale + frf.top * headScale;
            float degree = bodyItem.rotation;
            // Head parts are first drawn unscaled into a bitmap the size of the hair rectangle,
            // then transformed as one piece. The order of getItemModels sets the layering.
            Bitmap hBitmap = Bitmap.createBitmap((int) hrf.width(), (int) hrf.height(), Config.ARGB_8888);
            Canvas hCanvas = new Canvas(hBitmap);
            for (ItemModel model : drawMgr.getItemModels()) {
                // Skips anything that is not a head part. When an emoji is chosen (subIndex != 0),
                // it also skips the parts WelviLixCanvas.inFace reports, so the emoji replaces
                // them.
                if ((eGroup.getSubIndex() != 0 && WelviLixCanvas.inFace(model.getType())) || !isHead(model.getType()))
                    continue;

                GroupModel iGroup = mgr.get(model.getType());
                Item item = iGroup.getResList().get(iGroup.getSubIndex());

                // A face emoji item holds a file path rather than an asset, and is drawn over the
                // face rectangle.
                if (item.isFaceEmoji) {
                    Bitmap iBitmap = BitmapFactory.decodeFile(item.rid);
                    if (iBitmap != null) {
                        float offest = iGroup.getOffset();
                        // Offsets are stored in editor pixels; for example 96 at height 1920 gives
                        // 96 / 1920 × 1136 = 56.8, truncated to 56 render pixels.
                        model.setOtPix((int) (offest / height * REAL_HEIGHT));
                        hCanvas.drawBitmap(iBitmap, null, frf, bPaint);
                        iBitmap.recycle();
                    }
                } else {
                    String iPath = item.rid;
                    Bitmap iBitmap = getSrcBmByAss(am, iPath);
                    if (iBitmap == null && !TextUtils.isEmpty(iPath)) {
                        String url = iLoader.getServerUrl() + iPath.substring(iPath.lastIndexOf("/") + 1);
                        iBitmap = iLoader.getSrcBitmap(url);
                        if (iBitmap == null)
                            return null;
                    }
                    if (iBitmap != null) {
                        float offest = iGroup.getOffset();
                        model.setOtPix((int) (offest / height * REAL_HEIGHT));
                        // Hair fills the whole head bitmap; other parts use their layout
                        // rectangles, which are relative to it.
                        if (model.getType() == DrawItemType.HAIR) {
                            hCanvas.drawBitmap(iBitmap, null, new RectF(0, 0, hrf.width(), hrf.height()), bPaint);
                        } else
                            hCanvas.drawBitmap(iBitmap, null, model.getRectF(), bPaint);

                        iBitmap.recycle();
                    }
                }
            }
            // Matrix order matters: scale to the head box, rotate about the anchor in scaled
            // space, then move into place. Translating before rotating would move the pivot.
            float scaleX = headRectF.width() / hBitmap.getWidth();
            float scaleY = headRectF.height() / hBitmap.getHeight();
            Matrix matrixH = new Matrix();
            matrixH.setScale(scaleX, scaleY);
            matrixH.postRotate(degree, rotateX, rotateY);
            matrixH.postTranslate(headRectF.left, headRectF.top);
            rCanvas.drawBitmap(hBitmap, matrixH, hPaint);
            hBitmap.recycle();
            // The pop scale follows the axis that rectf starts at 0 on; with buildPic's width of
            // 1080 this gives 640 / 1080 ≈ 0.593.
            float pOdds = 1;
            if (rectf.left == 0)
                pOdds = REAL_WIDTH / (float) width;
            else
                pOdds = REAL_HEIGHT / (float) height;
            for (Pop pop : pList) {
                String path = pop.path;
                float l = (pop.pModel.left - rectf.left) * pOdds;
                float t = (pop.pModel.top - rectf.top) * pOdds;
                float r = l + (pop.pModel.width * pOdds);
                float b = t + (pop.pModel.height * pOdds);
                ResCache cache = new ResCache(path, iLoader, null);
                boolean isText = DrawItemType.WRITE.equals(pop.type);
                // A text pop uses the caller's textBm; other pops load from assets or from the
                // ResCache file path.
                Bitmap sBm = isText ? textBm : getBitmap(path, cache, am);
                try {
                    RectF pRectF = new RectF(l, t, r, b);
                    if (pop.convert)
                        sBm = convertBitmap(sBm);
                    // The scale is uniform and comes from the box width only, so the bitmap keeps
                    // its aspect ratio. Rotation is about the box centre, applied before moving it
                    // into place.
                    float scale = pRectF.width() / sBm.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    matrix.postRotate(pop.degrees, pRectF.width() / 2f, pRectF.height() / 2f);
                    matrix.postTranslate(pRectF.left, pRectF.top);

                    rCanvas.drawBitmap(sBm, matrix, gPaint);

                } catch (Exception e) {
                } finally {
                    // textBm is not recycled here because the caller owns it.
                    if (sBm != null && !isText)
                        sBm.recycle();
                }
            }
        } catch (Throwable e) {
            rBitmap = null;
            e.printStackTrace();
        }
        return rBitmap;
    }

    /**
     * Chooses between assets and the cache file based on ResCache.inAss(); a null cache gives
     * null.
     */
    private static Bitmap getBitmap(String rid, ResCache res, AssetManager assMgr) {
        Bitmap drawBm = null;
        if (res != null) {
            if (res.inAss()) {
                drawBm = getSrcBmByAss(assMgr, rid);
            } else {
                drawBm = BitmapUtil.getBitmapByPath(res.getCachePath());
            }
        }
        return drawBm;
    }

    /**
     * True for the parts that are drawn into the head bitmap rather than directly onto the canvas.
     */
    private static boolean isHead(DrawItemType type) {
        return DrawItemType.HAIR == type || DrawItemType.GLASSES == type || DrawItemType.FACE == type
                || DrawItemType.EMOJI == type || DrawItemType.BROW == type || DrawItemType.EYE == type
                || DrawItemType.BROW == type || DrawItemType.NOSE == type || DrawItemType.MOUTH == type;
    }

    /**
     * Rebuilds an avatar from a saved CopyModel. It loads style 0's resource set or the other set,
     * then writes each CopyItem's subId and offset into DrawResourceMgr.groupMap. That shared map
     * stays changed after the call. Returns null on any exception.
     */
    public static Bitmap buildPic(CopyModel cm, AssetManager am) {
        try {

            if (cm.style == 0)
                DrawResourceMgr.buildStyleResource("res_style_dy");
            else
                DrawResourceMgr.buildStyleResource("res_style_jxd");
            HashMap<DrawItemType, GroupModel> groupMap = DrawResourceMgr.groupMap;
            for (CopyItem ci : cm.data) {
                // An item type with no group in the chosen style gives a null group, and the
                // NullPointerException ends in null.
                GroupModel group = groupMap.get(DrawItemType.getDrawItemType(ci.type));
                Log.d("demo1", "ci.type:" + ci.type);
                Log.d("demo1", "ci.subId:" + ci.subId);
                group.setSubId(ci.subId);
                group.setOffset(ci.offset);
            }
            groupMap.get(DrawItemType.HAND).setHue(cm.hue);
            CopyPop pModel = cm.pModel;
            // drawn as on a 1080x1920 screen: the offsets are pixels of a 1920 px high one, the pop box fractions of it
            List<Pop> pops = new ArrayList<Pop>();
            Bitmap textBm = null;
            if (pModel != null) {
                Pop pop = new Pop();
                pop.type = DrawItemType.getDrawItemType(pModel.type);
                pop.degrees = pModel.degrees;
                pop.convert = pModel.convert;
                // Box fractions are scaled to a 1080×1920 screen; for example a left of 0.25
                // becomes 270.
                pop.pModel = new PaoModel(pModel.id, -1, null, pModel.type, (int) (pModel.top * 1920),
                        (int) (pModel.left * 1080), 0, 0, (int) (pModel.width * 1080), (int) (pModel.height * 1920));
                if (DrawItemType.WRITE.equals(pop.type)) {
                    // The text pop is rendered to a bitmap here, because realWelviLix takes text
                    // only as a ready bitmap.
                    StrokeTextView stv = new StrokeTextView(MyApp.app(), null);
                    stv.setText(pModel.text);
                    stv.init(32, 0xFF94DBFF, 10, 0xFF000000);
                    textBm = stv.getTextBm();
                } else {
                    pop.path = groupMap.get(pop.type).getItemById(pModel.id).rid;
                }
                pops.add(pop);
            }
            // rectf starts at (0, 0), so realWelviLix scales the pops by 640 / 1080.
            return realWelviLix(groupMap, pops, 1080, 1920, null, false, textBm, new RectF(0, 0, 1080, 1920));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * In a Chinese system language, inserts "_cn" before ".svg" (for example "a/b.svg" becomes
     * "a/b_cn.svg"). It returns that name only if such an asset opens, and the original path
     * otherwise.
     */
    private static String getSvgPath(String path, AssetManager am) {
        if (TextUtils.isEmpty(path) && am != null)
            return null;
        if (LangUtils.isChinese(LangUtils.getSysLang())) {
            int index = path.indexOf(".svg");
            String newPath = path.substring(0, index) + "_cn" + path.substring(index);
            InputStream is;
            try {
                is = am.open(newPath);
                if (is != null)
                    return newPath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Downsamples so the decoded height is close to mHeight; mWidth is not used in the sample
     * size. First it reads only the bounds, then it decodes for real. Example: height 2272 with
     * mHeight 1136 gives 2.0, so 2; 1700 gives 1.50, so 2; 1600 gives 1.41, so 1.
     */
    public static Bitmap getSrcBmByAss(int mWidth, int mHeight, AssetManager am, String path) {
        if (TextUtils.isEmpty(path))
            return null;
        Bitmap bitmap = null;
        byte[] data = null;
        try {
            try {
                data = FileUtil.readAssBytes(am, path);
            } catch (Exception e) {
            }
            if (data == null)
                return null;
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                float sf = (float) opt.outHeight / (float) mHeight;
                int si = (int) sf;
                if (sf - si >= 0.5f)
                    si += 1;
                opt.inJustDecodeBounds = false;
                // inSampleSize must be at least 1; images smaller than mHeight give 0 and are
                // decoded at full size.
                if (si < 1)
                    si = 1;
                opt.inSampleSize = si;
                // inScaled false stops density scaling on top of the sample size.
                opt.inScaled = false;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Error e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Decodes the asset at full size; an empty read, a decode exception or an Error all return
     * null.
     */
    public static Bitmap getSrcBmByAss(AssetManager am, String path) {
        if (path == null)
            return null;
        Bitmap bitmap = null;
        byte[] data = null;
        try {
            try {
                data = FileUtil.readAssBytes(am, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data == null)
                return null;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Error e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * True only when the asset's bytes can be read; any exception gives false.
     */
    public static boolean checkResByAss(AssetManager am, String path) {
        boolean check = false;
        try {
            byte[] data = FileUtil.readAssBytes(am, path);
            check = (data != null);
        } catch (Exception e) {
        }
        return check;
    }

    /**
     * Returns true for a null path, otherwise whether the asset can be opened.
     */
    public static boolean checkThumbByAss(AssetManager am, String path) {
        boolean check = true;
        InputStream data = null;
        if (path != null) {
            try {
                data = am.open(path);
            } catch (IOException e) {
            }
            check = (data != null);
        }
        return check;
    }

    /**
     * Centre-crops the photo to the canvas aspect ratio, scales it to REAL_WIDTH×REAL_HEIGHT and
     * saves it. Returns an empty string if the photo can't be decoded.
     */
    public static String photo2bg(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null)
            return new String();
        float oddsR = REAL_HEIGHT / (float) REAL_WIDTH;

        float oddsS = (float) (bm.getHeight()) / bm.getWidth();

        Rect rectR = new Rect(0, 0, REAL_WIDTH, REAL_HEIGHT);
        Rect rectS = new Rect(0, 0, 0, 0);
        // Taller than 1.775 trims top and bottom equally. Example: 1000×2000 has a ratio of 2, so
        // 1775 rows are kept, from top 112 to bottom 1887. A wider photo trims left and right
        // instead.
        if (oddsS > oddsR) {
            rectS.left = 0;
            rectS.right = bm.getWidth();
            rectS.top = (int) ((bm.getHeight() - bm.getWidth() * oddsR) / 2);
            rectS.bottom = (int) (bm.getHeight() - (bm.getHeight() - bm.getWidth() * oddsR) / 2);
        } else {
            rectS.left = (int) ((bm.getWidth() - bm.getHeight() / oddsR) / 2);
            rectS.right = (int) (bm.getWidth() - (bm.getWidth() - bm.getHeight() / oddsR) / 2);
            rectS.top = 0;
            rectS.bottom = bm.getHeight();
        }
        Bitmap result = Bitmap.createBitmap(REAL_WIDTH, REAL_HEIGHT, Config.ARGB_8888);
        Canvas rCanvas = new Canvas(result);
        if (bm != null) {
            rCanvas.drawBitmap(bm, rectS, rectR, null);
            bm.recycle();
        }
        return savePhoto(result);
    }

    /**
     * Writes JPEG at quality 80 to CACHE_PHOTO_DIR + "photo" + a millisecond timestamp, with no
     * separator or extension added. The path is returned even if the write failed.
     */
    private static String savePhoto(Bitmap result) {
        FileOutputStream fos = null;
        String path = null;
        try {
            File file = new File(MyConstants.CACHE_PHOTO_DIR);
            if (!file.exists())
                file.mkdirs();
            path = MyConstants.CACHE_PHOTO_DIR + "photo" + new Date().getTime();
            fos = new FileOutputStream(path);
            if (fos != null) {
                result.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String cpath = FileUtil.getDrawPath();
       // Also starts a background JPEG copy into the draw path with no handler. result is not
       // recycled here because that thread still reads it.
       BitmapUtil.saveImage(MyApp.app(), result, cpath, "aaa" + new Date().getTime() + ".jpg", null);
        return path;

    }

    /** 获取图片的旋转角度 */
    public static int getDigree(String imgpath) {
        // Returns 0 when EXIF can't be read and for orientations other than the three rotations,
        // including flips.
        int digree = 0;
        ExifInterface exif = null;
        // 读取图片中相机方向信息
        try {
            exif = new ExifInterface(imgpath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (ori) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                digree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                digree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                digree = 270;
                break;
            default:
                digree = 0;
                break;
            }
        }
        return digree;
    }

    /**
     * Same as getDigree, except that a missing orientation tag gives -1, so callers can tell "no
     * tag" apart from "normal".
     */
    public static int getDigreeex(String imgpath) {
        int digree = 0;
        ExifInterface exif = null;
        // 读取图片中相机方向信息
        try {
            exif = new ExifInterface(imgpath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (ori) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                digree = -1;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                digree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                digree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                digree = 270;
                break;
            default:
                digree = 0;
                break;
            }
        }
        return digree;
    }

    /**
     * Rotates by the EXIF angle minus myori; NORMAL counts as 360 here. Example: NORMAL with myori
     * 90 rotates 270; ROTATE_90 with myori 90 gives 0 and returns bm unchanged. Without EXIF data,
     * bm is returned as it is.
     */
    public static Bitmap rotateBitmapEx(Bitmap bm, String path, int myori) {
        ExifInterface exif = null;
        // 读取图片中相机方向信息
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int digree = 0;
            switch (ori) {
            case ExifInterface.ORIENTATION_NORMAL:
                digree = 360;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                digree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                digree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                digree = 270;
                break;
            default:
                digree = 0;
                break;
            }
            bm = rotateBitmap(bm, digree - myori);
        }
        return bm;
    }

    /** 把图片旋转为正的方向 */
    public static Bitmap rotateBitmap(Bitmap temp, int digree) {
        // An angle of 0 returns the same instance. Otherwise a new filtered bitmap is made, and on
        // an exception or OutOfMemoryError the input is returned. In either case temp is not
        // recycled and stays the caller's.
        Bitmap bitmap = temp;
        if (digree == 0)
            return bitmap;
        try {
            Matrix m = new Matrix();
            m.postRotate(digree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns a new, horizontally mirrored bitmap; the source is left untouched.
     */
    public static Bitmap convertBitmap(Bitmap bm) {
        Matrix matrix = new Matrix();

        matrix.postScale(-1, 1); //镜像水平翻转

        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * Returns a new, vertically mirrored bitmap; the source is left untouched.
     */
    public static Bitmap convertBitmapex(Bitmap bm) {
        Matrix matrix = new Matrix();

        matrix.postScale(1, -1); //镜像垂直翻转

        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /** 通过路径把图片按屏幕尺寸压缩解码 */
    public static Bitmap copressImage(String imgPath, boolean checkSmall) {
        // Returns null if the file is missing, or, with checkSmall, if both sides are 300 px or
        // less.
        File file = new File(imgPath);
        if (!file.exists())
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
        int outWidth = opts.outWidth;
        int outHeight = opts.outHeight;
        // 小图直接返回 null
        if (checkSmall && (outWidth <= 300 && outHeight <= 300))
            return null;
        // 得到当前屏幕宽得高
        int imagew = DensityUtil.getScreenWidth();
        int imageh = DensityUtil.getScreenHeight();
        // 如果是横向照片宽、高调换 EXIF里获取的角度

        int digree = getDigree(imgPath);
        // The sides are swapped for 90/270° photos so they are compared with the screen in display
        // orientation.
        if (digree == 90 || digree == 270) {
            int temp = outWidth;
            outWidth = outHeight;
            outHeight = temp;
        }
        // 比例压缩，宽高有一个大于设备宽高即压缩处理
        if (outWidth > imagew || outHeight > imageh) {
            // Example: a 4000×3000 photo at 90° becomes 3000×4000; on a 1080×1920 screen the
            // ratios are 3 and 3, so 3. The decoder rounds inSampleSize down to a power of two, so
            // the result is 2.
            int yRatio = (int) Math.ceil((float) outHeight / imageh);
            int xRatio = (int) Math.ceil((float) outWidth / imagew);
            // 如果超出了压缩尺寸，则取比例较大得那个值
            if (yRatio > 1 || xRatio > 1) {
                opts.inSampleSize = Math.max(yRatio, xRatio);
            }
        }
        // 根据设置的参数，解码图片
        opts.inJustDecodeBounds = false;
        try {
            // The returned bitmap is not rotated; getLocalImage is the variant that also rotates.
            bitmap = BitmapFactory.decodeFile(imgPath, opts);
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        } catch (Error e) {
            bitmap = null;
            e.printStackTrace();
        }
        // 返回解码图片
        return bitmap;
    }

    /**
     * 通过view得到bitmap
     */
    public static Bitmap getBitmapFromView(View v) {
        Bitmap bitmap = null;
        try {
            // The bitmap takes the view's current size, but the view is laid out at its
            // LayoutParams size. A zero size makes createBitmap throw, which is caught and gives
            // null.
            bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
            v.draw(c);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } catch (Error e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 通过view的绘图缓存获得bitmap
     */
    public static Bitmap getDrawingCache(View v) {
        // Dropping the old cache first forces a new capture; the returned bitmap belongs to the
        // view's drawing cache.
        v.destroyDrawingCache();
        v.setDrawingCacheEnabled(true);
        return v.getDrawingCache();
    }

    /**
     * 按屏幕尺寸读取本地图片，并按EXIF角度旋转
     */
    public static Bitmap getLocalImage(String imgPath) {
        // Same screen-size downsampling as copressImage but without the small-image check, and the
        // result is then rotated upright using the EXIF angle.
        File file = new File(imgPath);
        if (!file.exists())
            return null;

        Bitmap bm = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        bm = BitmapFactory.decodeFile(imgPath, opts);
        int outWidth = opts.outWidth;
        int outHeight = opts.outHeight;

        int imagew = DensityUtil.getScreenWidth();
        int imageh = DensityUtil.getScreenHeight();
        // 如果是横向照片宽、高调换 EXIF里获取的角度

        int digree = getDigree(imgPath);
        if (digree == 90 || digree == 270) {
            int temp = outWidth;
            outWidth = outHeight;
            outHeight = temp;
        }
        if (outWidth > imagew || outHeight > imageh) {// 如果图片宽度高度大于屏幕宽度高度
            int yRatio = (int) Math.ceil((float) outHeight / imageh);
            int xRatio = (int) Math.ceil((float) outWidth / imagew);
            if (yRatio > 1 || xRatio > 1) {
                if (yRatio > xRatio) {
                    opts.inSampleSize = yRatio;
                } else
                    opts.inSampleSize = xRatio;

            }
        }
        opts.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeFile(imgPath, opts);
        // 旋转
        if (bm != null) {
            bm = rotateBitmap(bm, getDigree(imgPath));
        }
        return bm;
    }

}
