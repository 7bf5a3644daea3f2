/*
 * Batches many small sprites cut from one shared bitmap into a single indexed draw. The draw*
 * helpers paint white shapes, or two faint shadow passes, onto a Canvas and return a SpriteInfo: a
 * texture region normalised by bitmapSize, plus an on-screen scale in fractions of the view width.
 * Those infos are kept by name in spritesInfos, and each addSprite call appends one positioned
 * quad's corners, UVs and RGBA colour to growable arrays. draw copies those arrays into the direct
 * buffers when UpdateBuffers returns true, then delegates to Sprite.draw. SetupSprite must run
 * before any addSprite, because it creates the arrays and sizes every direct buffer and the index
 * table for maxSpritesCount sprites.
 */
package com.zaldelio.spyglass.glClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.zaldelio.spyglass.MathExt;
import com.zaldelio.spyglass.SGLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class SpriteBatchNode extends Sprite {
    protected static final int colorWhite = 0xFFFFFFFF;
    protected static final int colorBlack = 0xFF000000;
    /**
     * Both shadow colours are white at alpha 0x10 (16 of 255, about 6%). The helpers below draw
     * their shadow passes with colorShadowD.
     */
    protected static final int colorShadowL = 0x10FFFFFF;
    protected static final int colorShadowD = 0x10FFFFFF;
    /**
     * Maps a name to a SpriteInfo. redrawBitmap replaces the whole map, and the keyed addSprite
     * overloads change the stored entry in place, so values set in one call stay on that shared
     * object for the next call with the same key.
     */
    protected HashMap<String, SpriteInfo> spritesInfos;

    public SpriteBatchNode(Context context, View glView) {
        super(context, glView);
    }

    /**
     * Scratch corners reused by every rotated addSprite call, so its contents are only meaningful
     * inside that call.
     */
    float[] tVertices = new float[8]; //used for rotation

    /**
     * This base hook always returns false, so draw refreshes the GPU-side buffers only when an
     * overriding class returns true.
     */
    protected boolean UpdateBuffers(boolean forceUpdateBuffers){return false;}

    @Override
    public void draw(float[] mvpMatrix, float opacity, boolean renderToSurface) {
        // The renderToSurface flag is passed on as the hook's force flag.
        boolean updated = UpdateBuffers(renderToSurface);
        // Each buffer is cleared, refilled from its whole Java array and rewound to 0, so the GL
        // pointers read from the first sprite.
        if(updated){
            vertexBuffer.clear();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
            colorBuffer.clear();
            colorBuffer.put(colors);
            colorBuffer.position(0);
            uvBuffer.clear();
            uvBuffer.put(uvs);
            uvBuffer.position(0);
        }

        //draw the loaded data to texture
        if(spritesCount>0)
            super.draw(mvpMatrix, opacity, renderToSurface);
    }

    /**
     * Every keyed overload returns silently when the key is absent, then sets only the fields it
     * receives on the cached SpriteInfo before appending it.
     */
    protected void addSprite(String key, PointF position){
        if(!spritesInfos.containsKey(key)) return;
        SpriteInfo sprite = spritesInfos.get(key);
        sprite.position = position;
        addSprite(sprite);

    }

    protected void addSprite(String key, PointF position, int color){
        if(!spritesInfos.containsKey(key)) return;
        SpriteInfo sprite = spritesInfos.get(key);
        sprite.position = position;
        sprite.color = color;
        addSprite(sprite);

    }

    protected void addSprite(String key, PointF position, float rotation, int color){
        if(!spritesInfos.containsKey(key)) return;
        SpriteInfo sprite = spritesInfos.get(key);
        sprite.position = position;
        sprite.setRotation(rotation);
        sprite.color = color;
        addSprite(sprite);

    }


    protected void addSprite(String key, PointF position, float rotation){
        if(!spritesInfos.containsKey(key)) return;
        SpriteInfo sprite = spritesInfos.get(key);
        sprite.position = position;
        sprite.setRotation(rotation);
        addSprite(sprite);

    }

    protected void addSprite(String key, PointF position, PointF anchor){
        if(!spritesInfos.containsKey(key)) return;
        SpriteInfo sprite = spritesInfos.get(key);
        sprite.position = position;
        sprite.setAnchor(anchor);
        addSprite(sprite);

    }

    protected void addSprite(String key, PointF position, PointF anchor, int color){
        if(!spritesInfos.containsKey(key)) return;
        SpriteInfo sprite = spritesInfos.get(key);
        sprite.position = position;
        sprite.setAnchor(anchor);
        sprite.color = color;
        addSprite(sprite);

    }

    protected void addSprite(String key, PointF position, float rotation, PointF anchor, int color){
        if(!spritesInfos.containsKey(key)) return;
        SpriteInfo sprite = spritesInfos.get(key);
        sprite.position = position;
        sprite.setRotation(rotation);
        sprite.setAnchor(anchor);
        sprite.color = color;
        addSprite(sprite);

    }

    /**
     * Appends one quad at slot spritesCount. It writes 8 position floats, 8 UV floats and 16
     * colour floats, then increments the count. The sprite's local corners are computed once,
     * relative to its anchor and scaled, and stored on the SpriteInfo; later calls only add the
     * current position.
     */
    protected void addSprite(SpriteInfo sprite){

        // Past the cap the sprite is logged and dropped, and spritesCount stays unchanged.
        if(spritesCount >= maxSpritesCount()) {
            SGLog.d("SpriteBatchNode spritesCount >= maxSpritesCount");
            return;
        }
        // Grows the heap arrays once the next slot would fall outside them. For example, with
        // count 1 and capacity 1 the capacity becomes 11.
        if(spritesCount >= spritesBufferCount) this.extendBuffers();
        // Each sprite owns 4 corners of x,y, so sprite n starts at float 8n. For example, the
        // third sprite (n=2) starts at 16.
        int base = 8 * spritesCount;
        // Corner offsets are computed only while sprite.vertices is null. Once set, they are
        // reused unchanged on every later call.
        if(sprite.vertices==null){
            sprite.vertices = new float[8];
            PointF size = sprite.getScale();
            PointF anchor = sprite.getAnchor();
            float rotation = sprite.getRotation();
            // The rotated path builds unscaled corners first, rotates them, and only then
            // multiplies by scale. The unrotated path applies size and scale directly.
            if(rotation!=0) {
                //Let the top left be the origin.
                tVertices[0] = -anchor.x * sprite.getSize().x;
                tVertices[1] = -anchor.y * sprite.getSize().y;
                tVertices[2] = tVertices[0];
                tVertices[3] = tVertices[1] + (sprite.getSize().y);
                tVertices[4] = tVertices[0] + sprite.getSize().x;
                tVertices[5] = tVertices[3];
                tVertices[6] = tVertices[4];
                tVertices[7] = tVertices[1];
                //rotate
                float cos = MathExt.cos(rotation);
                float sin = MathExt.sin(rotation);
                //top left
                sprite.vertices[0] = (tVertices[0] * cos - tVertices[1] * sin) * size.x;
                sprite.vertices[1] = (tVertices[0] * sin + tVertices[1] * cos) * size.y;
                //bottom left
                sprite.vertices[2] = (tVertices[2] * cos - tVertices[3] * sin) * size.x;
                sprite.vertices[3] = (tVertices[2] * sin + tVertices[3] * cos) * size.y;
                //bottom right
                sprite.vertices[4] = (tVertices[4] * cos - tVertices[5] * sin) * size.x;
                sprite.vertices[5] = (tVertices[4] * sin + tVertices[5] * cos) * size.y;
                //top right
                sprite.vertices[6] = (tVertices[6] * cos - tVertices[7] * sin) * size.x;
                sprite.vertices[7] = (tVertices[6] * sin + tVertices[7] * cos) * size.y;

            }
            else{
                // Example: getSize (1,1), scale (0.1,0.1) and anchor (0.5,0.5) give corners
                // (-0.05,-0.05), (-0.05,0.05), (0.05,0.05), (0.05,-0.05). A position of (0.3,0.2)
                // then moves the first corner to (0.25,0.15).
                sprite.vertices[0] = -anchor.x * sprite.getSize().x * size.x;
                sprite.vertices[1] = -anchor.y * sprite.getSize().y * size.y;
                sprite.vertices[2] = sprite.vertices[0];
                sprite.vertices[3] = sprite.vertices[1] + sprite.getSize().y * size.y;
                sprite.vertices[4] = sprite.vertices[0] + sprite.getSize().x * size.x;
                sprite.vertices[5] = sprite.vertices[3];
                sprite.vertices[6] = sprite.vertices[4];
                sprite.vertices[7] = sprite.vertices[1];

            }

        }
        // The world position is added last, so moving a sprite costs only these eight additions.
        this.vertices[base + 0] = (sprite.vertices[0] + sprite.position.x);
        this.vertices[base + 1] = (sprite.vertices[1] + sprite.position.y);
        this.vertices[base + 2] = (sprite.vertices[2] + sprite.position.x);
        this.vertices[base + 3] = (sprite.vertices[3] + sprite.position.y);
        this.vertices[base + 4] = (sprite.vertices[4] + sprite.position.x);
        this.vertices[base + 5] = (sprite.vertices[5] + sprite.position.y);
        this.vertices[base + 6] = (sprite.vertices[6] + sprite.position.x);
        this.vertices[base + 7] = (sprite.vertices[7] + sprite.position.y);

        int baseUV = 8 * spritesCount;

        // tRect holds left and top in its first two slots and width and height in right and
        // bottom, as the draw helpers build it. Corners with the smaller y sample top+height,
        // which flips the bitmap's top-down rows.
        this.uvs[baseUV + 0] = sprite.tRect.left;
        this.uvs[baseUV + 1] = sprite.tRect.top + sprite.tRect.bottom;
        this.uvs[baseUV + 2] = sprite.tRect.left;
        this.uvs[baseUV + 3] = sprite.tRect.top;
        this.uvs[baseUV + 4] = sprite.tRect.left + sprite.tRect.right;
        this.uvs[baseUV + 5] = sprite.tRect.top;
        this.uvs[baseUV + 6] = this.uvs[baseUV + 4];
        this.uvs[baseUV + 7] = this.uvs[baseUV + 1];

        // ARGB color split into RGBA floats for each of the 4 vertices
        int baseColor = 16 * spritesCount;
        // Splits the ARGB int into RGBA floats and repeats them for all 4 corners. For example,
        // 0x80FF0000 gives 1, 0, 0, 0.502.
        for(int i=0; i<16; i+=4){
            colors[baseColor + i + 0] = ((sprite.color >> 16) & 0x000000FF)/255f;
            colors[baseColor + i + 1] = ((sprite.color >> 8) & 0x000000FF)/255f;
            colors[baseColor + i + 2] = ((sprite.color >> 0) & 0x000000FF)/255f;
            colors[baseColor + i + 3] = ((sprite.color >> 24) & 0x000000FF)/255f;
        }

        // This count is what draw tests before rendering, and it is the next write slot.
        spritesCount += 1;
    }

    /**
     * Capacity of the heap arrays, in sprites. It starts at 1 to match the single-quad uvs and
     * colors arrays that SetupSprite creates, and grows 1, 11, 21, 31, 41, then stops at 50.
     */
    private int spritesBufferCount = 1;

    /**
     * Only the Java arrays grow here. The direct buffers were already sized for maxSpritesCount
     * sprites in SetupSprite, so draw's put calls fit without reallocation.
     */
    private void extendBuffers(){
        spritesBufferCount += 10;
        // The cap keeps the arrays no larger than the direct buffers they are copied into.
        if(spritesBufferCount > maxSpritesCount()) spritesBufferCount = maxSpritesCount();

        SGLog.d("SpriteBatchNode extend buffers to: " + spritesBufferCount);
        //vertices
        {
            // arraycopy keeps every sprite already written. The new tail stays zero until
            // addSprite fills it.
            float[] oldVertices = vertices;
            vertices = new float[spritesBufferCount * 8];
            System.arraycopy(oldVertices, 0, vertices, 0, oldVertices.length);
        }
        //uvs
        {
            float[] oldUVs = uvs;
            uvs = new float[spritesBufferCount * 8];
            System.arraycopy(oldUVs, 0, uvs, 0, oldUVs.length);

        }
        //colors
        {
            float[] oldColors = colors;
            colors = new float[spritesBufferCount * 16];
            System.arraycopy(oldColors, 0, colors, 0, oldColors.length);

        }
        // don't need to extend indices are same for all sprites
    }


    @Override
    protected void SetupSprite() {
        // All direct buffers are sized for the maximum sprite count up front, so later growth only
        // touches the Java arrays.
        int regionsCount = maxSpritesCount();

        // A default unit quad centred on the origin is used only when no vertices were set
        // earlier.
        if(vertices == null){
            vertices = new float[]
                    {
                            // X, Y,
                            -0.5f, 0.5f,
                            -0.5f, -0.5f,
                            0.5f, -0.5f,
                            0.5f, 0.5f};
        };

        // With 8 floats, 4 bytes each and 50 sprites this allocates 1600 bytes. Native byte order
        // is needed for GL to read the buffer correctly.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * (Float.SIZE/8) * regionsCount);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        colors = new float[]
                {1f,1f,1f,1f,
                        1f,1f,1f,1f,
                        1f,1f,1f,1f,
                        1f,1f,1f,1f};

        ByteBuffer bb1 = ByteBuffer.allocateDirect(colors.length * (Float.SIZE/8) * regionsCount);
        bb1.order(ByteOrder.nativeOrder());
        colorBuffer = bb1.asFloatBuffer();
        colorBuffer.put(colors);
        colorBuffer.position(0);

        // SpriteRegion coordinate data (in UV space)
        //order to map a rectangular bitmap onto a generated model
        uvs = new float[]{
                0, 0,
                0, 1,
                1, 1,
                1, 0};

        ByteBuffer byteBufferUVs = ByteBuffer.allocateDirect(uvs.length * (Float.SIZE/8) * regionsCount);
        byteBufferUVs.order(ByteOrder.nativeOrder());
        uvBuffer = byteBufferUVs.asFloatBuffer();
        uvBuffer.put(uvs);
        uvBuffer.position(0);

        // 6 indices per sprite: 0, 1, 2, 0, 2, 3
        indices = new short[regionsCount * (Short.SIZE/8) * 3];
        // fill "indices" as using TRIANGLES (GL_TRIANGLES)
        short j = 0;
        // Quad k uses corners 4k to 4k+3 and is split into triangles (0,1,2) and (0,2,3). For 50
        // sprites that is 300 indices with a highest value of 199, well inside the short range.
        for (int i = 0; i < regionsCount; i++, j += 4) {
            indices[i*6 + 0] = (short) (j + 0);
            indices[i*6 + 1] = (short) (j + 1);
            indices[i*6 + 2] = (short) (j + 2);
            indices[i*6 + 3] = (short) (j + 0);
            indices[i*6 + 4] = (short) (j + 2);
            indices[i*6 + 5] = (short) (j + 3);
        }

        // The index buffer is filled once for full capacity and is never rebuilt, which works
        // because the corner layout per sprite never changes.
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * (Short.SIZE/8));
        ibb.order(ByteOrder.nativeOrder());
        indicesBuffer = ibb.asShortBuffer();
        indicesBuffer.put(indices);
        indicesBuffer.position(0);
    }

    @Override
    protected Bitmap redrawBitmap() {
        SGLog.d("SpriteBatchNode: redraw Bitmap");
        // The returned texture is a 1x1 bitmap cleared to fully transparent.
        Bitmap transparentBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(transparentBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Replaces any earlier map, so every key registered before this call is lost.
        spritesInfos = new HashMap<>(200);
        PointF position = new PointF(1,1);
        RectF uvs = new RectF(0, 0,  1,  1);
        // The default entry covers the whole texture: 0,0 is the origin, and the trailing 1,1 are
        // the width and height in tRect's convention.
        spritesInfos.put("sprite",new SpriteInfo(position, uvs));
        // we will redefine it each time, even if exists
        return transparentBitmap;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //drawn to Bitmap

    protected SpriteInfo drawPoint(Canvas canvas, Paint paint, float size, PointF localPosition, boolean drawShadows){
        // Every helper measures in view pixels. minsize is 0.5% of the view width; for a
        // 1080-pixel view it is 5.4.
        Point screenSize = viewSize();
        float minsize = screenSize.x * 0.005f;
        // The shadow mode paints two overlapping translucent passes, first wider and then
        // narrower, so the inner band gets two layers of alpha. The normal mode paints the shape
        // once in opaque white.
        if(drawShadows){
            //outline
            paint.setStrokeWidth(size + minsize);
            paint.setColor(colorShadowD);
            canvas.drawPoint(localPosition.x, localPosition.y, paint);
            //inner outline
            paint.setStrokeWidth(size + minsize * 0.5f);
            paint.setColor(colorShadowD);
            canvas.drawPoint(localPosition.x, localPosition.y, paint);
        }
        else {
            //shape
            paint.setStrokeWidth(size);
            paint.setColor(colorWhite);
            canvas.drawPoint(localPosition.x, localPosition.y, paint);
        }

        //SpriteRegion info
        PointF spriteScale = new PointF((size + minsize)/screenSize.x, (size + minsize)/screenSize.x);
        // The region is a square of side size+minsize centred on the point. For example, size 20
        // in a 1080-wide view gives 25.4 px, a scale of 0.0235, and left=(x-12.7)/bitmapSize.x.
        RectF s3TRect = new RectF((localPosition.x- 0.5f * (size + minsize))/bitmapSize.x,(localPosition.y- 0.5f * (size + minsize))/bitmapSize.y, (size + minsize)/bitmapSize.x, (size + minsize)/bitmapSize.y);
        return new SpriteInfo(spriteScale, s3TRect);
    }

    /**
     * Draws a circle of radius size around localPosition, so the reported region spans the
     * diameter plus minsize.
     */
    protected SpriteInfo drawRing(Canvas canvas, Paint paint, float size, float strokewidth, PointF localPosition, boolean drawShadows){
        Point screenSize = viewSize();
        float minsize = screenSize.x * 0.005f;
        // STROKE stays set on the caller's Paint after this returns, just as the colour and width
        // set by every helper persist.
        paint.setStyle(Paint.Style.STROKE);

        if(drawShadows) {
            //outline
            paint.setStrokeWidth(strokewidth + minsize);
            paint.setColor(colorShadowD);
            canvas.drawCircle(localPosition.x, localPosition.y, size, paint);
            //inner outline
            paint.setStrokeWidth(strokewidth + minsize * 0.5f);
            paint.setColor(colorShadowD);
            canvas.drawCircle(localPosition.x, localPosition.y, size, paint);
        }
        else {
            //shape
            paint.setStrokeWidth(strokewidth);
            paint.setColor(colorWhite);
            canvas.drawCircle(localPosition.x, localPosition.y, size, paint);
        }
        //SpriteRegion info
        PointF spriteScale = new PointF((size * 2f + minsize)/screenSize.x, (size * 2 + minsize)/screenSize.x);
        // Both scale axes divide by the view width, which keeps the sprite's aspect ratio the same
        // as in the bitmap.
        RectF s3TRect = new RectF((localPosition.x - 0.5f * (size * 2f + minsize))/bitmapSize.x,(localPosition.y- 0.5f * (size * 2f + minsize))/bitmapSize.y, (size * 2f + minsize)/bitmapSize.x, (size * 2f + minsize)/bitmapSize.y);

        return new SpriteInfo(spriteScale, s3TRect);
    }

    /**
     * A strokeSize of 0 makes the full overload fill the path.
     */
    protected SpriteInfo drawFilledPath(Canvas canvas, Paint paint, PointF size, Path localPolgon, PointF localPosition,boolean drawShadows){
        return drawFilledPath(canvas, paint, size, localPolgon, 0, localPosition, drawShadows);
    }
    /**
     * The path is given relative to localPosition. size is already a scale in fractions of view
     * width and becomes spriteScale directly.
     */
    protected SpriteInfo drawFilledPath(Canvas canvas, Paint paint, PointF size, Path localPolgon, float strokeSize, PointF localPosition,boolean drawShadows){
        Point screenSize = viewSize();
        float minsize = screenSize.x * 0.005f;
        // When strokeSize is positive the path is stroked with round joins; otherwise it is filled
        // with miter joins. The shadow passes always stroke the outline.
        boolean stroke = strokeSize > 0;

        // save and restore bracket the translate so that later drawing on the same canvas keeps
        // its original origin.
        canvas.save();
        canvas.translate(localPosition.x, localPosition.y);
        if(drawShadows) {
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            //outline
            paint.setStrokeWidth(stroke ? strokeSize + minsize : minsize);
            paint.setColor(colorShadowD);
            canvas.drawPath(localPolgon, paint);

            //inner outline
            paint.setStrokeWidth(stroke ? strokeSize + minsize * 0.5f : minsize * 0.5f);
            paint.setColor(colorShadowD);
            canvas.drawPath(localPolgon, paint);
        }
        else {
            paint.setStrokeJoin(stroke ? Paint.Join.ROUND : Paint.Join.MITER);
            paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(strokeSize);
            paint.setColor(colorWhite);
            canvas.drawPath(localPolgon, paint);
        }
        canvas.restore();

        //SpriteRegion info
        PointF spriteScale = new PointF((size.x), (size.y));
        // Converts the scale back to pixels using the view width for both axes, then centres the
        // region on localPosition. For example, size (0.05,0.05) in a 1080-wide view gives a 54-px
        // square.
        PointF doubleTVertexRect = new PointF(size.x * screenSize.x, size.y * screenSize.x);
        RectF s3TRect = new RectF((localPosition.x - 0.5f * doubleTVertexRect.x)/bitmapSize.x, (localPosition.y - 0.5f * doubleTVertexRect.y)/bitmapSize.y, doubleTVertexRect.x/bitmapSize.x,doubleTVertexRect.y/bitmapSize.y);

        return new SpriteInfo(spriteScale, s3TRect);
    }

    /**
     * Same region maths as drawFilledPath. The style is chosen once from strokeSize and shared by
     * both shadow and normal passes.
     */
    protected SpriteInfo drawPath(Canvas canvas, Paint paint, PointF size, Point bitmapSize, float strokeSize, Path localPolgon, PointF localPosition,boolean drawShadows){
        Point screenSize = viewSize();
        // A non-null bitmapSize only changes how the region is normalised; drawing still goes to
        // the given canvas.
        if(bitmapSize==null) bitmapSize = this.bitmapSize;
        boolean stroke = strokeSize > 0;

        canvas.save();
        canvas.translate(localPosition.x, localPosition.y);
        // The style set here persists on the Paint for both branches below.
        if(stroke) paint.setStyle(Paint.Style.STROKE);
        else paint.setStyle(Paint.Style.FILL);
        if(drawShadows) {
            float minsize = screenSize.x * 0.005f;
            //outline
            paint.setStrokeWidth(strokeSize + minsize);
            paint.setColor(colorShadowD);
            canvas.drawPath(localPolgon, paint);

            //inner outline
            paint.setStrokeWidth(strokeSize + minsize * 0.5f);
            paint.setColor(colorShadowD);
            canvas.drawPath(localPolgon, paint);
        }
        else {
            paint.setStrokeWidth(strokeSize);
            paint.setColor(colorWhite);
            canvas.drawPath(localPolgon, paint);
        }
        canvas.restore();

        //SpriteRegion info
        PointF spriteScale = new PointF((size.x), (size.y));
        PointF doubleTVertexRect = new PointF(size.x * screenSize.x, size.y * screenSize.x);
        RectF s3TRect = new RectF((localPosition.x - 0.5f * doubleTVertexRect.x)/bitmapSize.x, (localPosition.y - 0.5f * doubleTVertexRect.y)/bitmapSize.y, doubleTVertexRect.x/bitmapSize.x,doubleTVertexRect.y/bitmapSize.y);

        return new SpriteInfo(spriteScale, s3TRect);
    }

    /**
     * lines uses Canvas.drawLines packing, x0,y0,x1,y1 per segment, relative to localPosition. The
     * paint style is left as the caller set it.
     */
    protected SpriteInfo drawLines(Canvas canvas, Paint paint, PointF size, Point bitmapSize, float strokeSize, float[] lines, PointF localPosition,boolean drawShadows){
        Point screenSize = viewSize();
        // A null argument falls back to this sprite's bitmapSize for normalisation.
        if(bitmapSize==null) bitmapSize = this.bitmapSize;

        canvas.save();
        canvas.translate(localPosition.x, localPosition.y);
        if(drawShadows) {
            float minsize = screenSize.x * 0.005f;
            //outline
            paint.setStrokeWidth(strokeSize + minsize);
            paint.setColor(colorShadowD);
            canvas.drawLines(lines, paint);

            //inner outline
            paint.setStrokeWidth(strokeSize + minsize * 0.5f);
            paint.setColor(colorShadowD);
            canvas.drawLines(lines, paint);
        }
        else {
            paint.setStrokeWidth(strokeSize);
            paint.setColor(colorWhite);
            canvas.drawLines(lines, paint);
        }
        canvas.restore();

        //SpriteRegion info
        PointF spriteScale = new PointF((size.x), (size.y));
        PointF doubleTVertexRect = new PointF(size.x * screenSize.x, size.y * screenSize.x);
        RectF s3TRect = new RectF((localPosition.x - 0.5f * doubleTVertexRect.x)/bitmapSize.x, (localPosition.y - 0.5f * doubleTVertexRect.y)/bitmapSize.y, doubleTVertexRect.x/bitmapSize.x,doubleTVertexRect.y/bitmapSize.y);

        return new SpriteInfo(spriteScale, s3TRect);
    }

    /**
     * Draws a horizontal line from localPosition running length pixels to the right. The region is
     * padded by 1.5×size on every side, so its width is length+3·size and its height is 3·size.
     */
    protected SpriteInfo drawLine(Canvas canvas, Paint paint, float size, float length, PointF localPosition, boolean startOrEnd, boolean drawShadows){
        Point screenSize = viewSize();
        if(drawShadows) {
            float minsize = screenSize.x * 0.005f;
            //outline
            paint.setStrokeWidth(size + minsize);
            paint.setColor(colorShadowD);
            canvas.drawLine(localPosition.x, localPosition.y, localPosition.x + length, localPosition.y, paint);

            //inner outline
            paint.setStrokeWidth(size + minsize * 0.5f);
            paint.setColor(colorShadowD);
            canvas.drawLine(localPosition.x, localPosition.y, localPosition.x + length, localPosition.y, paint);
        }
        else{
            paint.setStrokeWidth(size);
            paint.setColor(colorWhite);
            canvas.drawLine(localPosition.x, localPosition.y, localPosition.x + length, localPosition.y, paint);
        }

        //SpriteRegion info
        PointF spriteSize = new PointF((length + size * 3f), size * 3f);
        // Width and height are both divided by the view width, so a long line keeps its
        // proportions on screen.
        PointF spriteScale = new PointF(spriteSize.x/screenSize.x, spriteSize.y/screenSize.x);
        RectF s3TRect = new RectF((localPosition.x - size * 1.5f)/bitmapSize.x,(localPosition.y - size * 1.5f)/bitmapSize.y, (spriteSize.x)/bitmapSize.x, spriteSize.y/bitmapSize.y);
        // When startOrEnd is true, anchor.x puts the sprite position on the line's start point;
        // otherwise the anchor is the centre. For example, size 4 and length 100 give a width of
        // 112 and an anchor of 6/112 ≈ 0.054.
        PointF anchor = new PointF(startOrEnd ? (size * 1.5f)/(spriteSize.x) : 0.5f, 0.5f);

        return new SpriteInfo(spriteScale, s3TRect, anchor);
    }

    /**
     * Draws an opaque vertical line running length pixels upward from localPosition, with no
     * shadow pass and no explicit anchor.
     */
    protected SpriteInfo drawVLine(Canvas canvas, Paint paint, float size, float length, PointF localPosition){
        Point screenSize = viewSize();
        //shape
        paint.setStrokeWidth(size);
        paint.setColor(colorWhite);
        // Canvas y grows downward, so y-length is above the start point. That is why the region's
        // top is y-1.5·size-length.
        canvas.drawLine(localPosition.x, localPosition.y, localPosition.x, localPosition.y - length, paint);

        //SpriteRegion info
        PointF spriteSize = new PointF((size * 3f), (length + size * 3f));
        PointF spriteScale = new PointF(spriteSize.x/screenSize.x, spriteSize.y/screenSize.x);
        // The region spans from 1.5·size above the top end to 1.5·size below the start point, and
        // is 3·size wide.
        RectF s3TRect = new RectF((localPosition.x - size * 1.5f)/bitmapSize.x,(localPosition.y - size * 1.5f - length)/bitmapSize.y, (spriteSize.x)/bitmapSize.x, spriteSize.y/bitmapSize.y);
        return new SpriteInfo(spriteScale, s3TRect);

    }

    /**
     * The shadow-capable variant uses the same region as the plain drawVLine and adds an anchor.
     */
    protected SpriteInfo drawVLine(Canvas canvas, Paint paint, float size, float length, PointF localPosition, boolean startOrEnd, boolean drawShadows){
        Point screenSize = viewSize();

        if(drawShadows) {
            float minsize = screenSize.x * 0.005f;

            //outline
            paint.setStrokeWidth(size + minsize);
            paint.setColor(colorShadowD);
            canvas.drawLine(localPosition.x, localPosition.y, localPosition.x, localPosition.y - length, paint);

            //inner outline
            paint.setStrokeWidth(size + minsize * 0.5f);
            paint.setColor(colorShadowD);
            canvas.drawLine(localPosition.x, localPosition.y, localPosition.x, localPosition.y - length, paint);
        }
        else{
            paint.setStrokeWidth(size);
            paint.setColor(colorWhite);
            canvas.drawLine(localPosition.x, localPosition.y, localPosition.x, localPosition.y - length, paint);
        }

        //SpriteRegion info
        PointF spriteSize = new PointF((size * 3f), (length + size * 3f));
        PointF spriteScale = new PointF(spriteSize.x/screenSize.x, spriteSize.y/screenSize.x);
        // The lower-y corners sample the region's bottom, which holds the line's start point. An
        // anchor.y of 1.5·size/height therefore puts the sprite position on that start point when
        // startOrEnd is true.
        PointF anchor = new PointF(0.5f,startOrEnd ? (size * 1.5f)/spriteSize.y : 0.5f);
        RectF s3TRect = new RectF((localPosition.x - size * 1.5f)/bitmapSize.x,(localPosition.y - size * 1.5f - length)/bitmapSize.y, (spriteSize.x)/bitmapSize.x, spriteSize.y/bitmapSize.y);

        return new SpriteInfo(spriteScale, s3TRect, anchor);
    }

    /**
     * Text is drawn with its baseline at localPosition.y. The font size is set first, because the
     * later measurement depends on it.
     */
    protected SpriteInfo drawString(Canvas canvas, Paint paint, String text, float fontSize, float strokeSize, PointF localPosition, boolean drawShadows){
        Point screenSize = viewSize();
        //draw the text and the shadow
        paint.setTextSize(fontSize);
        if(drawShadows) {
            float minsize = screenSize.x * 0.005f;

            paint.setStyle(Paint.Style.STROKE);

            //outline
            paint.setStrokeWidth(minsize);
            paint.setColor(colorShadowD);
            canvas.drawText(text, localPosition.x, localPosition.y, paint);

            //inner outline
            paint.setStrokeWidth(minsize * 0.5f);
            paint.setColor(colorShadowD);
            canvas.drawText(text, localPosition.x, localPosition.y, paint);

        }
        else{
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorWhite);
            canvas.drawText(text, localPosition.x, localPosition.y, paint);
        }


        //get the text's width and height
        float textWidth = paint.measureText(text);
        // getTextBounds fills textBounds, but the region below is built from measureText and
        // fontSize instead.
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // The region adds strokeSize on every side of the measured width, and of fontSize as the
        // height.
        float bitmapWidth = textWidth + strokeSize * 2f;
        float bitmapHeight = strokeSize * 2f + fontSize;
        PointF spriteScale = new PointF(bitmapWidth/screenSize.x, bitmapHeight/screenSize.x);

        // The top edge sits fontSize+strokeSize above the baseline. Descenders below the baseline
        // therefore fall outside unless strokeSize covers them.
        RectF s3TRect = new RectF((localPosition.x - strokeSize)/bitmapSize.x,(localPosition.y - fontSize - strokeSize)/bitmapSize.y, bitmapWidth/bitmapSize.x, bitmapHeight/bitmapSize.y);

        return new SpriteInfo(spriteScale, s3TRect);
    }


    /**
     * This value caps addSprite, limits extendBuffers and sizes every direct buffer and the index
     * table in SetupSprite. An override must return the same value from SetupSprite onward.
     */
    protected int maxSpritesCount() {
        return 50;
    }
}
