// Plain stand-in for the maker's handwriting and document SDK (a renderer that no registry serves):
// a View with only the members the editor and the writing pad call. It keeps the opened document's
// bytes, draws its name, the strokes and the handwriting nodes, and holds no licence of its own.
package d3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HandwriteView extends View
{
    static class Stroke
    {
        final int width;
        final int color;
        final List<Float> points = new ArrayList<>();

        Stroke(int width, int color)
        {
            this.width = width;
            this.color = color;
        }

        boolean crosses(float x, float y, float radius)
        {
            for (int i = 0; i < points.size(); i += 2)
            {
                if (Math.hypot(points.get(i) - x, points.get(i + 1) - y) <= radius)
                {
                    return true;
                }
            }
            return false;
        }
    }

    static class Node
    {
        int type, page, x, y, width, height;
        final List<String> properties = new ArrayList<>();
        String value = "";
        List<Stroke> ink = new ArrayList<>();
    }

    private final boolean pad;
    private final List<Stroke> strokes = new ArrayList<>();
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Stroke current;
    private int action;
    private int penWidth = 10;
    private int penColor = Color.BLACK;
    private float downX, downY;
    private int clickX, clickY, clickWidth, clickHeight;

    /** The opened document: its path, whether it was opened as an .aip, and its bytes. */
    public String documentPath;
    public boolean aipDocument;
    private byte[] document;

    /** A board for a document. */
    public HandwriteView(Context context)
    {
        super(context);
        pad = false;
    }

    /** A blank writing pad of the given size. */
    public HandwriteView(Context context, boolean pad, int width, int height, int unused, boolean unused2, String unused3)
    {
        super(context);
        this.pad = pad;
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    /** The SDK's key can't be checked without the SDK, so no key is ever accepted. */
    public int verifyLicense(String license)
    {
        return -1;
    }

    public int login(String user, int type, String password)
    {
        return user == null || user.isEmpty() ? 0 : 1;
    }

    public int loadFile(String path)
    {
        return open(path, false);
    }

    public int loadAipFile(String path)
    {
        return open(path, true);
    }

    private int open(String path, boolean aip)
    {
        documentPath = path;
        aipDocument = aip;
        try
        {
            document = Files.readAllBytes(new File(path).toPath());
            return 1;
        }
        catch (IOException e)
        {
            document = null;
            return 0;
        }
    }

    /** Writes a copy of the opened document to the path; an empty path writes nothing. */
    public int saveAs(String path)
    {
        if (path.isEmpty() || document == null)
        {
            return 0;
        }
        try
        {
            Files.write(new File(path).toPath(), document);
            return 1;
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    public void setPen(int width, int color)
    {
        penWidth = width;
        penColor = color;
    }

    public void switchAction(int action)
    {
        this.action = action;
    }

    public int getCurrAction()
    {
        return action;
    }

    public boolean isBusy()
    {
        return false;
    }

    public void refresh()
    {
        invalidate();
    }

    public void redraw()
    {
        invalidate();
    }

    public void release()
    {
        strokes.clear();
        nodes.clear();
        document = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        int masked = event.getActionMasked();
        if (pad || action == 4)
        {
            if (masked == MotionEvent.ACTION_DOWN)
            {
                current = new Stroke(penWidth, penColor);
                strokes.add(current);
            }
            if (current != null)
            {
                current.points.add(x);
                current.points.add(y);
            }
            if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL)
            {
                current = null;
            }
        }
        else if (action == 3)
        {
            strokes.removeIf(s -> s.crosses(x, y, penWidth * 2));
        }
        else if (action == 13)
        {
            if (masked == MotionEvent.ACTION_DOWN)
            {
                downX = x;
                downY = y;
            }
            clickX = (int) Math.min(x, downX);
            clickY = (int) Math.min(y, downY);
            clickWidth = (int) Math.abs(x - downX);
            clickHeight = (int) Math.abs(y - downY);
        }
        invalidate();
        return true;
    }

    /** false takes back the last stroke, true all of them. */
    public void undoStrokes(boolean all)
    {
        if (all)
        {
            strokes.clear();
        }
        else if (!strokes.isEmpty())
        {
            strokes.remove(strokes.size() - 1);
        }
        invalidate();
    }

    /** The stand-in shows one page. */
    public int getClickPage()
    {
        return 0;
    }

    public int getClickNodeX()
    {
        return clickX;
    }

    public int getClickNodeY()
    {
        return clickY;
    }

    public int getClickNodeWidth()
    {
        return clickWidth;
    }

    public int getClickNodeHeight()
    {
        return clickHeight;
    }

    public int addNode(String name, int type, int page, int x, int y, int width, int height)
    {
        Node node = new Node();
        node.type = type;
        node.page = page;
        node.x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        nodes.put(name, node);
        return 1;
    }

    public int setNodeProperty(String name, String property)
    {
        Node node = nodes.get(name);
        if (node == null)
        {
            return 0;
        }
        node.properties.add(property);
        return 1;
    }

    /** A value holding a pad's strokes is drawn as handwriting at the node's place. */
    public int setNodeValue(String name, String value)
    {
        Node node = nodes.get(name);
        if (node == null)
        {
            return 0;
        }
        node.value = value;
        try
        {
            node.ink = readStrokes(new JSONObject(value).getJSONArray("strokes"));
        }
        catch (JSONException e)
        {
            node.ink = new ArrayList<>();
        }
        return 1;
    }

    /** The strokes and nodes as JSON text, which loadNodes restores. */
    public String getNodes()
    {
        try
        {
            JSONArray nodeArray = new JSONArray();
            for (Map.Entry<String, Node> e : nodes.entrySet())
            {
                Node n = e.getValue();
                nodeArray.put(new JSONObject().put("name", e.getKey()).put("type", n.type).put("page", n.page)
                        .put("x", n.x).put("y", n.y).put("width", n.width).put("height", n.height)
                        .put("properties", new JSONArray(n.properties)).put("value", n.value));
            }
            return new JSONObject().put("strokes", writeStrokes(strokes)).put("nodes", nodeArray).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces the strokes and nodes with those of getNodes' text; 0 for text it can't read. */
    public int loadNodes(String text)
    {
        try
        {
            JSONObject o = new JSONObject(text);
            List<Stroke> loaded = readStrokes(o.getJSONArray("strokes"));
            JSONArray nodeArray = o.getJSONArray("nodes");
            strokes.clear();
            strokes.addAll(loaded);
            nodes.clear();
            for (int i = 0; i < nodeArray.length(); i++)
            {
                JSONObject n = nodeArray.getJSONObject(i);
                String name = n.getString("name");
                addNode(name, n.getInt("type"), n.getInt("page"), n.getInt("x"), n.getInt("y"),
                        n.getInt("width"), n.getInt("height"));
                JSONArray properties = n.getJSONArray("properties");
                for (int j = 0; j < properties.length(); j++)
                {
                    setNodeProperty(name, properties.getString(j));
                }
                setNodeValue(name, n.getString("value"));
            }
            return 1;
        }
        catch (JSONException e)
        {
            return 0;
        }
    }

    private static JSONArray writeStrokes(List<Stroke> list) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Stroke s : list)
        {
            array.put(new JSONObject().put("width", s.width).put("color", s.color).put("points", new JSONArray(s.points)));
        }
        return array;
    }

    private static List<Stroke> readStrokes(JSONArray array) throws JSONException
    {
        List<Stroke> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            Stroke s = new Stroke(o.getInt("width"), o.getInt("color"));
            JSONArray points = o.getJSONArray("points");
            for (int j = 0; j < points.length(); j++)
            {
                s.points.add((float) points.getDouble(j));
            }
            list.add(s);
        }
        return list;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.WHITE);
        if (documentPath != null)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(32);
            canvas.drawText(new File(documentPath).getName(), 16, 40, paint);
        }
        drawStrokes(canvas, strokes);
        for (Node n : nodes.values())
        {
            canvas.save();
            canvas.translate(n.x, n.y);
            drawStrokes(canvas, n.ink);
            canvas.restore();
        }
    }

    private void drawStrokes(Canvas canvas, List<Stroke> list)
    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Stroke s : list)
        {
            Path path = new Path();
            path.moveTo(s.points.get(0), s.points.get(1));
            for (int i = 0; i < s.points.size(); i += 2)
            {
                path.lineTo(s.points.get(i), s.points.get(i + 1));
            }
            paint.setStrokeWidth(s.width);
            paint.setColor(s.color);
            canvas.drawPath(path, paint);
        }
    }
}
