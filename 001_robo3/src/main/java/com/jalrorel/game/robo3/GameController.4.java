package com.jalrorel.game.robo3;

// ─── Core game controller ─────────────────────────────────────────────────────
public final class GameController
{
    public static SoundPlayer display;
    private static int[]  codeTable;
    private static boolean inMenuState = false;
    private static int lastCommand = -1;
    private static byte[] byteBuffer;
    private static int byteCount;
    private static boolean optionOne;
    private static boolean batched;
    private static byte[][] tileGrid;
    private static byte[][] blockFlags;
    private static byte[][] tileTypes;
    private static byte[][] blockLayer;
    private static byte[][] cellMarks;
    private static byte[][] tileFlags;
    private static short[][] cellHeights;
    private static short[][] bulletData;
    private static int beamCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int pixelWidth;
    private static int pixelHeight;
    public static boolean debugMode;
    public static int score;
    public static String label;
    public static int currentCol;

    // Appends one byte to a buffer that doubles its size when full.
    private static void appendByte(byte value)
    {
        if (byteBuffer == null)
            byteBuffer = new byte[256];
        if (byteCount >= byteBuffer.length)
        {
            // Capacity doubles, for example from 256 to 512, so appends take amortized constant
            // time.
            int newSize = byteBuffer.length << 1;
            byte[] newBuf = new byte[newSize];
            for (int i = 0; i < byteBuffer.length; i++)
                newBuf[i] = byteBuffer[i];
            byteBuffer = newBuf;
        }
        byteBuffer[byteCount++] = value;
    }

    // Plays the given command on the display unless a menu is open.
    // With optionOne set, some commands are skipped and 4 and 6 are replaced by 5.
    public static void setCommand(int cmd, int argument)
    {
        if (!inMenuState)
        {
            if (optionOne)
            {
                if (cmd == 2 || cmd == 8 || cmd == 9 || cmd == 10)
                    return;
                if (cmd == 4 || cmd == 6)
                    cmd = 5;
            }
            // In batched mode, every sound is paused first so only this command plays.
            if (batched)
            {
                display.pauseAll();
                display.play(cmd, 1);
                lastCommand = cmd;
            }
            else
            {
                display.play(cmd, 1);
                lastCommand = cmd;
            }
        }
    }

    // If the cell lies on the map, clears it or, with the given chance in percent, puts a random tile 20..23 on it.
    private static void randomizeCell(int x, int y, int chance)
    {
        if (!inBounds(x, y))
            return;
        if (nextRandomRange(0, 100) > chance)
            tileGrid[x][y] = 0;
        else
            tileGrid[x][y] = (byte) nextRandomRange(20, 23);
    }

    // Grows or shrinks the map by the given margins on each side, keeping its size within 4..50.
    // Old cells are copied to their new places; new cells are filled at random.
    private static void expandMap(int up, int down, int left, int right)
    {
        int oldWidth  = mapWidth;
        int oldHeight = mapHeight;
        // The old arrays are held here so cells can still be copied from them once the new grid is
        // allocated.
        byte[][] oldTiles = tileGrid;
        byte[][] oldFlags = blockFlags;
        byte[][] oldTypes = tileTypes;

        mapWidth  = right + left + oldWidth;
        mapHeight = down + up + oldHeight;

        // On a rejected size, the dimensions are restored and nothing else is touched, because
        // allocation happens only after this check.
        if (mapWidth < 4 || mapHeight < 4 || mapWidth > 50 || mapHeight > 50)
        {
            mapWidth  = oldWidth;
            mapHeight = oldHeight;
        }
        else
        {
            allocateGrid();
            for (int y = 0; y < mapHeight; y++)
            {
                int srcY = y - up;
                for (int x = 0; x < mapWidth; x++)
                {
                    // Negative margins crop the map. With oldWidth 10, left 2 and right 1, the
                    // width becomes 13 and new x 2 reads old x 0.
                    int srcX = x - left;
                    if (srcX < 0 || srcY < 0 || srcX >= oldWidth || srcY >= oldHeight)
                    {
                        randomizeCell(x, y, 3);
                        // Filled-in cells get -1 here, which the beam tracer treats as an empty
                        // cell.
                        blockFlags[x][y] = -1;
                        tileTypes[x][y]  = -1;
                    }
                    else
                    {
                        tileGrid[x][y]   = oldTiles[srcX][srcY];
                        blockFlags[x][y] = oldFlags[srcX][srcY];
                        tileTypes[x][y]  = oldTypes[srcX][srcY];
                    }
                    cellMarks[x][y] = -1;
                }
            }
            pixelWidth  = mapWidth * tileWidth;
            pixelHeight = mapHeight * tileHeight;
        }
    }

    // Traces a beam from (x, y) in direction (dx, dy) until it leaves the map, meets a block or hits a tile.
    // Tiles of type 3 and 4 turn the beam and tracing goes on from there; each segment is stored in bulletData.
    private static void traceEdge(int label, int x, int y, int dx, int dy)
    {
        // One pass per straight segment; a turn on a tile of type 3 or 4 restarts the pass from
        // that tile with the new direction.
        do
        {
            int nx, ny;
            short beamCode;
            int newDx, newDy;
            boolean hit = false;
            boolean newContinue = false;
            // The direction bits are 1 up, 2 down, 4 left and 8 right. The code assumes exactly
            // one of dx and dy is nonzero.
            if (dx == 0)
                beamCode = (short)(dy < 0 ? 1 : 2);
            else
                beamCode = (short)(dx < 0 ? 4 : 8);

            nx = x;
            ny = y;
            do
            {
                nx += dx;
                ny += dy;
                if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight || blockLayer[nx][ny] != 0)
                {
                    newDx = dx;
                    newDy = dy;
                    break;
                }
                // Bits are ORed, so a cell crossed by several beams keeps every direction that
                // passed through it.
                tileFlags[nx][ny] |= beamCode;
                if (tileTypes[nx][ny] < 0)
                    continue;
                switch (tileTypes[nx][ny])
                {
                // Mirror turn: moving right (1,0) becomes up (0,-1), and moving down (0,1) becomes
                // left (-1,0).
                case 3:
                    newDx = -dy;
                    newDy = -dx;
                    newContinue = true;
                    break;

                // The other mirror: moving right (1,0) becomes down (0,1), and moving up (0,-1)
                // becomes left (-1,0).
                case 4:
                    newDx = dy;
                    newDy = dx;
                    newContinue = true;
                    break;

                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                    activateCell(nx, ny);
                    // fall through
                case 1:
                default:
                    newDx = dx;
                    newDy = dy;
                    break;
                }
                hit = true;
                break;
            } while (true);

            // The segment table starts at 16 columns and doubles when full, so beamCount always
            // indexes a valid column.
            if (bulletData == null)
                bulletData = new short[4][16];
            else
            if (beamCount >= bulletData[0].length)
            {
                short[][] bulletDataNew = new short[4][bulletData[0].length << 1];
                for (int i = 0; i < bulletData[0].length; i++)
                {
                    bulletDataNew[0][i] = bulletData[0][i];
                    bulletDataNew[1][i] = bulletData[1][i];
                    bulletDataNew[2][i] = bulletData[2][i];
                    bulletDataNew[3][i] = bulletData[3][i];
                }
                bulletData = bulletDataNew;
            }

            int dist;
            // Only one axis changes, so this sum is the signed length. From (2,5) up to (2,1) it
            // gives -4, which becomes 4.
            dist = (nx - x) + (ny - y);
            if (dist < 0)
                dist = -dist;
            int centerPx = x * tileWidth + (tileWidth >> 1);
            int centerPy = y * tileHeight;
            int powerInt = dist * tileWidth;
            byte exitTile = 0;
            // The exit tile is read only on a hit, because on a miss (nx, ny) may lie off the map.
            if (hit)
                exitTile = tileTypes[nx][ny];
            byte startTile = tileTypes[x][y];
            // A negative type marks an empty cell and is treated as type 0 for the offsets.
            if (startTile < 0)
                startTile = 0;
            switch (beamCode)
            {
            case 1:
                centerPy -= measureSpriteOffset(startTile, 2);
                powerInt = powerInt - measureSpriteOffset(startTile, 2) - measureSpriteOffset(exitTile, 1);
                break;

            case 2:
                centerPy += measureSpriteOffset(startTile, 1);
                powerInt = powerInt - measureSpriteOffset(startTile, 1) - measureSpriteOffset(exitTile, 2);
                break;

            case 4:
                centerPx -= measureSpriteOffset(startTile, 8);
                powerInt = powerInt - measureSpriteOffset(startTile, 8) - measureSpriteOffset(exitTile, 4);
                break;

            case 8:
                centerPx += measureSpriteOffset(startTile, 4);
                powerInt = powerInt - measureSpriteOffset(startTile, 4) - measureSpriteOffset(exitTile, 8);
                break;

            default:
                break;
            }
            if (!hit && beamCode == 1)
                powerInt -= tileHeight >> 1;
            // Segments with no positive length are dropped, but tracing still continues after a
            // turn.
            if (powerInt > 0)
            {
                // Both end cells store the index of their segment in bulletData.
                cellHeights[x][y] = (short)beamCount;
                if (hit)
                    cellHeights[nx][ny] = (short)beamCount;
                bulletData[0][beamCount] = (short)centerPx;
                bulletData[1][beamCount] = (short)centerPy;
                // The label goes in the high byte. It must stay within 0..127 so the packed short
                // keeps its sign.
                bulletData[2][beamCount] = (short)((label << 8) | beamCode);
                bulletData[3][beamCount] = (short)powerInt;
                beamCount++;
            }
            if (!newContinue)
                return;
            x = nx;
            y = ny;
            dx = newDx;
            dy = newDy;
        } while (true);
    }
}
