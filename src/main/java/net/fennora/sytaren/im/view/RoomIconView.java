/*
 * Loads the avatars of a room's members with Glide on an IO thread through RxJava and draws them
 * into one square. One image fills the whole square. Three images are drawn as one centred on top
 * and two below. Any other count fills a two-column grid row by row over a background colour.
 * setIconResources cancels any earlier load and swaps the drawn list only when the new load
 * completes, so the old icons stay on screen until then. Null or empty input shows the default
 * drawable.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RxJavaNonNull;

public class RoomIconView extends View {
    static String TAG = "RoomIconView";
    private int rectSize;
    private int gap;
    /**
     * cellSize is half of what the gap leaves. For example, a rectSize of 100 and a gap of 6 give
     * 47, and two cells plus the gap make 100 again.
     */
    private int cellSize;
    private Drawable defaultDrawable;
    private List<Drawable> drawables = new ArrayList<>();
    private int backgroundColor;
    private Disposable loadDisposable;
    public RoomIconView(Context context){
        this(context, null);
    }

    public RoomIconView(Context context, AttributeSet attrs){
        this(context, attrs,0);
    }

    public RoomIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = getResources();
        gap = (int) resources.getDimension(R.dimen.x6);
        defaultDrawable = resources.getDrawable(R.drawable.general_icon_im_user_rect);
        backgroundColor =  Color.parseColor("#FF242432");
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoomIconView);
        // If the attribute is absent, the default is 50 px.
        rectSize = (int) typedArray.getDimension(R.styleable.RoomIconView_rectSize, 50);
        typedArray.recycle();
        cellSize = (rectSize - gap) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A single image fills the square and no background colour is drawn.
        if (drawables.size() == 1) {
            Drawable drawable = drawables.get(0);
            drawable.setBounds(0, 0, rectSize, rectSize);
            drawable.draw(canvas);
        } else {
            canvas.drawColor(backgroundColor);
            // An empty list, as before the first load completes, draws only the background.
            int count = drawables.size();
            if (count == 3) {
                for (int i = 0; i < count; i++) {
                    Drawable drawable = drawables.get(i);
                    if (i == 0) {
                        // The top image is centred. With rectSize 100 and gap 6 this gives (26, 0,
                        // 74, 47), and the lower pair gives (0, 53, 47, 100) and (53, 53, 100,
                        // 100).
                        drawable.setBounds(rectSize / 4 + (gap / 4), 0,
                                rectSize / 4 * 3 - (gap / 4), cellSize);
                    } else if (i == 1) {
                        drawable.setBounds(0, cellSize + gap, cellSize, cellSize * 2 + gap);
                    } else if (i == 2) {
                        drawable.setBounds(cellSize + gap, cellSize + gap, cellSize * 2 + gap, cellSize * 2 + gap);
                    }
                    drawable.draw(canvas);
                }
            } else{
                int rectX = 0;
                int rectY = 0;
                int rectWeight = 0;
                int rectHigh= 0;
                int index = 0;
                for (int i = 0; i < count; i++) {
                    Drawable drawable = drawables.get(i);
                    // Each even index starts a new row, and index counts rows: row r starts at y =
                    // (cellSize + gap) * (r - 1). Four images at size 100 and gap 6 fill (0,0),
                    // (53,0), (0,53) and (53,53), each 47 px square.
                    if (i % 2 == 0) {
                        rectY = (++index == 1 ? 0 : cellSize * (index - 1) + gap * (index - 1));
                        rectX = 0;
                        rectHigh = rectY + cellSize;
                        rectWeight = rectX + cellSize;
                    }
                    drawable.setBounds(rectX, rectY, rectWeight, rectHigh);
                    drawable.draw(canvas);
                    // The next image in the same row moves right by cellSize plus gap.
                    rectX = rectX + cellSize + gap * (i == 0 ? 1 : 1);
                    rectWeight = rectX + cellSize;
                }
            }
        }
    }


    public void setIconResources(List<IUser> users) {
        L.d(TAG, "RoonIconView Users:" + users);
        // Cancels a load that is still running, so its late result cannot overwrite this one.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        if (users == null || users.isEmpty()) {
            drawables.clear();
            drawables.add(defaultDrawable);
            postInvalidate();
        } else {
            // copy, so removing the self user leaves the caller's list untouched
            List<IUser> iUsers = new ArrayList<>(users);
            List<Drawable> loadList = new ArrayList<>(iUsers.size());
            // With exactly two members, the first one marked as self is removed, so only the other
            // member's avatar is drawn, full size.
            if (iUsers.size() == 2) {
                for (int i = 0; i < iUsers.size(); i++) {
                    IUser iUser = iUsers.get(i);
                    if (iUser.isSelf()) {
                        iUsers.remove(i);
                        break;
                    }
                }
            }
            // Each user is mapped on an IO thread, where Glide's submit().get() blocks until the
            // image arrives. RxJava 3 rejects null from map, so an empty URL or any exception
            // yields an empty RxJavaNonNull instead.
            Observable.fromIterable(iUsers)
                    .map(user -> {
                        Drawable drawable = null;
                        String url = user.getAvatar();
                        if (TextUtils.isEmpty(url)) {
                            return new RxJavaNonNull<Drawable>();
                        }
                        try {
                            RequestOptions options = new RequestOptions()
                                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                            drawable = Glide.with(getContext()).load(url)
                                    .apply(options)
                                    .submit().get();
                            return new RxJavaNonNull<>(drawable);
                        } catch (Exception e) {
                            L.e(TAG, e.toString());
                        }
                        return new RxJavaNonNull<Drawable>();
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<RxJavaNonNull<Drawable>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Kept so that a later setIconResources call can cancel this load.
                            loadDisposable = d;

                        }

                        @Override
                        public void onNext(RxJavaNonNull<Drawable> drawableRxJavaNonNull) {
                            Drawable drawable = drawableRxJavaNonNull.get();
                            // An avatar that failed to load becomes the default drawable, so each
                            // member still takes a slot.
                            if (drawable == null) {
                                drawable = defaultDrawable;
                            }
                            loadList.add(drawable);
                        }

                        // On error, drawables stays as it was and the view is not redrawn.
                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            // Runs on the main thread and replaces the whole list at once, in the
                            // same order as the users.
                            drawables.clear();
                            drawables.addAll(loadList);
                            postInvalidate();
                        }
                    });
        }
    }

    /**
     * Changes the colour used by later draws and does not trigger a redraw itself.
     */
    public void setmBackgroundColor(int color){
        backgroundColor = color;
    }

}
