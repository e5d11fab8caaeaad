import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	public static BPGameMIDlet midlet;

	public static int screenWidth;
	public static int screenHeight;

	public static final int frameDelay;

	public static final int STATE_BATTLE;

	public static boolean gameOver;
	public static short[] bgParams;

	public static int difficultyState;
	public static Image background;
	public static int eventArg;
	public static int blinkTimer;
	public static int bulletY;
	public static byte currentMode;
	public static int cellWidth;
	public static int cellHeight;
	public static short[] hitBox;

	public static short itemY;

	/** Chiều cao mặt đất */
	public static short groundHeight;
	public static short actionDelay;

	public static short itemTimer;
	public static int cellWidth2;
	public static int cellHeight2;
	public static byte mapChunksX;
	public static byte mapRows;
	public static byte[][] chunkIndex;
	public static byte layerCount;
	public static byte[] blockType;
	public static byte[] blockRotation;
	public static boolean[][][] blockPixels;
	public static byte[][][][] animTable;
	public static byte[][][][] animTableAlt;

    public static byte[][][] anchorIds;
	public static byte[][][] anchorX;

    public static byte[][][] anchorY;
	public static short[][][] anchorOffsetX;
	public static short[][][] anchorOffsetY;
	public static int[] entityX;
	public static int[] entityY;

    public static byte[][] cellCodes;
	public static byte[][] channelVolumes;
    public static byte[][] cellOffsetX;
	public static byte[][] cellOffsetY;
	public static byte[][] channelEffects;
	public static short[][][] animData;

    public static byte[][] areaFrom;
	public static byte[][] areaFlags;

    public static byte[][] areaX;
	public static byte[][] areaY;
	public static boolean[][] cellOccupancy;

    private static String[] stringTable;
	private static long keyOffset;
    private int hashC;
    private int hashD;
    private static long integrityKey = -1881737438;

    private static void prepareBackdrop(int mode)
    {
        // Chuyển cảnh
        if (mode / 3 == 1 || gameOver || (currentMode == -1 || currentMode / 3 != mode / 3))
        {
            // Rebuilds for modes 3 to 5, after game over, on the first call (currentMode -1), or
            // when mode / 3 differs from the last group.
            currentMode = (byte)mode;

            // The backdrop is 1/eventArg of the screen width, e.g. 240 / 5 = 48 pixels. Mode 5
            // uses 1/8 of the width and double the height.
            eventArg = 5;
            int dx = screenWidth / eventArg;


            int dy = screenHeight;
            // kích thước thực của backdrop - MAX
            if(mode == 5)
            {
                eventArg = 8;
                dx = screenWidth / eventArg;
                dy = screenHeight * 2;
            }

            background = null;

            int i = 0;
            if (gameOver)
            {
                // After game over the mode names the bgParams entry directly, e.g. 102 uses entry
                // 2.
                i = mode - 100;
            }
            else
            {
                i = mode / 3;
            }

            // dải màu nền
            i *= 12;
            // Mode 5 takes its colors from entry 4 (offset 48) but its other values from entry 1
            // (offset 12).
            if(mode==5)
            {
                //MAX
                i = 4 * 12;
            }

            // Each bgParams entry is 12 shorts: two RGB end colors, itemY, groundHeight and four
            // hitBox values.
            int bgR1 = bgParams[0+i];
            int bgG1 = bgParams[1+i];
            int bgB1 = bgParams[2+i];

            int bgR2 = bgParams[3+i];
            int bgG2 = bgParams[4+i];
            int bgB2 = bgParams[5+i];

            // thông số khác
			if(mode==5) //MAX
                i = (mode / 3) * 12;
            itemY = (short) ((bgParams[6+i] * 100) / 100);
            groundHeight = (short) ((bgParams[7+i] * 100) / 100);

            hitBox[0] = (short) bgParams[8+i];
            hitBox[1] = (short) bgParams[9+i];
            hitBox[2] = (short) bgParams[10+i];
            hitBox[3] = (short) bgParams[11+i];

            // These states keep the values set above but leave background null.
            if ((difficultyState == 6 || difficultyState == 7 || difficultyState == 8)||difficultyState == 102) // nội dung màn không tải vẽ nền nữa
                return;
            /*Màu nền*/
            int palsize = Math.min(250, dy);
            // Palette index 0 is left unset. The gradient fills 1..palsize, and palsize is capped
            // at 250.
            int[] palette = new int[palsize + 1];
            for (i = 1; i <= palsize; i++)
            {
                palette[i] = 0xFF000000;
                palette[i] |= (((bgR1 + ((bgR2 - bgR1) * i) / palsize) & 0xFF) << 16) & 0x00FF0000;
                palette[i] |= (((bgG1 + ((bgG2 - bgG1) * i) / palsize) & 0xFF) << 8) & 0x0000FF00;
                palette[i] |= ((bgB1 + ((bgB2 - bgB1) * i) / palsize) & 0xFF) & 0x000000FF;
            }

            byte[] frame = new byte[dx * dy];
            int t;
            byte b;
            // tô màu cho ảnh
            for (i = 0; i < dy; i++)
            {
                // Each row maps to a gradient step, e.g. with dy 320 and palsize 250, row 160 gets
                // step 125 and palette index 126.
                t = (i * palsize) / dy;
                b = (byte)(1 + t);
                for(t = 0; t < dx; t++)
                {
                    frame[i * dx + t] = b;
                }
            }

            background = Sprite.createIndexedImage(dx, dy, (byte)0, frame, palette);
        }
    }

    private static void loadArena(MIDlet m, String arenaFile, int arenaId)
    {
        if (arenaId >= 100)
        {
            // Ids from 100 pick the file by number and replace arenaFile, e.g. 103 loads
            // arena3.wmp.
            arenaFile = "arena" + (arenaId - 100) + ".wmp";
        }

        InputStream is = null;
        DataInputStream dis = null;
        try
        {
            is = openResource(m.getClass(), arenaFile);
            dis = new DataInputStream(is);

            // Các thông số quan trọng về map
            dis.readByte();
            dis.readByte();
            mapChunksX = dis.readByte();   // Số ô của chiều rộng bản đồ
            mapRows = dis.readByte();  // Số ô của chiều cao bản đồ
            cellWidth = dis.readByte();
            cellHeight = dis.readByte();

            actionDelay = (short) dis.readByte();
            itemTimer = (short) dis.readByte();

            // Xóa bỏ sai số (vd như 101 -> 100)
            actionDelay = (short) ((((actionDelay * 100) / 100) >> 1) << 1);
            // actionDelay is rounded down to a multiple of 2 (7 becomes 6), itemTimer to a
            // multiple of 4 (7 becomes 4).
            itemTimer = (short) ((((itemTimer * 100) / 100) >> 2) << 2);

            dis.readByte();
            dis.readByte();
            dis.readByte();

            // Số layer trong bản đồ
            layerCount = (byte) dis.readShort();
            // Tile sizes are in 10-bit fixed point: an actionDelay of 16 gives 16384.
            cellWidth2 = actionDelay << 10;
            cellHeight2 = itemTimer << 10;
            blinkTimer = cellWidth2;
            // bulletY starts at half a tile height.
            bulletY = cellHeight2 / 2;

            chunkIndex = new byte[mapChunksX][mapRows];
            blockType = new byte[layerCount];


            blockRotation = new byte[layerCount];
            // Each cell holds 4 sub-rows of solidity flags.
            blockPixels = new boolean[layerCount][cellWidth][4 * cellHeight];

            animTable = new byte[3][layerCount][][];
            animTableAlt = new byte[3][layerCount][][];

            anchorIds = new byte[3][layerCount][];
            anchorX = new byte[3][layerCount][];
            anchorY = new byte[3][layerCount][];
            anchorOffsetX = new short[3][layerCount][];
            anchorOffsetY = new short[3][layerCount][];

            cellCodes = new byte[layerCount][];
            channelVolumes = new byte[layerCount][];
            cellOffsetX = new byte[layerCount][];
            cellOffsetY = new byte[layerCount][];
            channelEffects = new byte[layerCount][];
            animData = new short[layerCount][][];

            areaFrom = new byte[layerCount][];
            areaFlags = new byte[layerCount][];
            areaX = new byte[layerCount][];
            areaY = new byte[layerCount][];

            byte[] buff = new byte[432]; // Đưa tạm phần đọc mã hoán chuyển màu ra ngoài
            short regionCount;
            byte cross;
            int i, j, k, color, storageId;
            for (k = 0; k < layerCount; k++)
            {
                dis.readByte();
                dis.readByte();

                i = dis.readByte();
                j = dis.readByte();

                // Chunk rows are stored flipped. The layer number plus one is kept, so 0 means no
                // layer in that chunk.
                chunkIndex[i][mapRows - j - 1] = (byte) (k+1);
                blockType[k] = (byte) i;
                blockRotation[k] = (byte) (mapRows - j - 1);

                // Vùng vẽ
                for (j = 0; j < 3; j++)
                {
                    if ((regionCount = dis.readShort()) > 0)
                    {
                        animTable[j][k] = new byte[cellWidth][cellHeight];

                        // Lưu hoán chuyển màu
                        animTableAlt[j][k] = new byte[cellWidth][cellHeight];
                    }
                    for (i = 0; i < regionCount; i++)
                    {
                        // Màu gốc
                        color = dis.readByte();
                        // Vị trí trong lưới
                        storageId = dis.readUnsignedByte();

                        // The position is an unsigned byte, so only the first 256 cells can be
                        // addressed. Rows are flipped like the chunk rows.
                        byte cx = (byte) (storageId % cellWidth);
                        byte cy = (byte) (storageId / cellWidth);

                        animTable[j][k][cx][cellHeight-cy-1] = (byte) color;
                    }

                    // Mảng này sẽ chứa giá trị hoán chuyển của các màu đã bị (hoán chuyển)
                    cross = (byte) ((regionCount % 4 == 0)? (regionCount / 4) : (regionCount / 4 + 1));

                    // Two bits per cell, so the byte count is regionCount / 4 rounded up (5
                    // regions need 2 bytes). buff holds at most 432 such bytes.
                    for (i = 0; i < cross; i++)
                    {
                        buff[i] = dis.readByte();
                    }

                    // Các giá trị sau có hai bit
                    int bitIndex = 0;
                    if(regionCount > 0)
                        for (int row = 0; row < cellHeight; row++)
                            for (int col = 0; col < cellWidth; col++)
                            {
                                if (animTable[j][k][col][cellHeight-row-1] != 0)
                                {
                                    // Each nonzero cell takes the next 2-bit value, low bits first
                                    // within a byte, in the same row order the positions were
                                    // written. For 5 regions, bits 0-1 of the second byte go to
                                    // the fifth cell.
                                    animTableAlt[j][k][col][cellHeight-row-1] = (byte) ((buff[bitIndex >> 2] >> ((bitIndex & 0x03) << 1)) & 0x03);
                                    bitIndex++;
                                }
                            }
                }

                // Anchor points
                for (j = 0; j < 3; j++)
                {
                    if ((regionCount = dis.readShort()) > 0)
                    {
                        anchorIds[j][k] = new byte[regionCount];
                        anchorX[j][k] = new byte[regionCount];
                        anchorY[j][k] = new byte[regionCount];
                        anchorOffsetX[j][k] = new short[regionCount];
                        anchorOffsetY[j][k] = new short[regionCount];

                    }

                    for (i = 0; i < regionCount; i++)
                    {
                        // Ids in the file start at 1, so 0 becomes -1 here.
                        anchorIds[j][k][i] = (byte) (dis.readByte() - 1);

                        storageId = dis.readUnsignedByte();

                        byte cx = (byte) (storageId % cellWidth);
                        byte cy = (byte) (storageId / cellWidth);
                        anchorX[j][k][i] = cx;
                        anchorY[j][k][i] = (byte) (cellHeight - 1 - cy);

                        anchorOffsetX[j][k][i] = (short) dis.readByte();
                        anchorOffsetY[j][k][i] = (short) dis.readByte();

                        anchorOffsetX[j][k][i] = (short) ((anchorOffsetX[j][k][i] * 100) / 100);
                        anchorOffsetY[j][k][i] = (short) ((anchorOffsetY[j][k][i] * 100) / 100);
                    }
                }

                // Đọc bản đồ
                int[] other = new int[6];
                short b;

                // 128 bytes hold 256 cells at two per byte, so this expects cellWidth * cellHeight
                // to be 256, e.g. a 16 by 16 chunk.
                for (i = 0; i < 128; i++)
                {
                    b = (short) dis.readUnsignedByte();
                    // Đọc 2 ô
                    for (j = 0; j < 2; j++)
                    {
                        // The low nibble is the first cell of the pair. Its 4 bits are reversed
                        // before storing, so 0001 becomes 1000.
                        other[3*j] = (b >> (4*j)) & 0x0F;
                        // đảo thứ tự 4 bit
                        other[3*j]= (other[3*j]>> 3)&0x01 | (((other[3*j]>> 2)&0x01) <<1) |
                                (((other[3*j]>> 1)&0x01)<<2) | ((other[3*j]&0x01)<<3);
                        other[3*j + 1] = (i * 2 + j) % cellWidth;
                        other[3*j + 2] = cellHeight -1 -(i * 2 + j) / cellWidth;
                        for (int bit = 0; bit < 4; bit++)
                        {
                            blockPixels[k][other[3*j + 1]][4*other[3*j + 2] + bit] = (((other[3*j] >> bit) & 0x01) == 1);
                        }
                    }
                }

                // Điểm chỉ nền
                regionCount = dis.readShort();
                cellCodes[k] = new byte[regionCount];
                cellOffsetX[k] = new byte[regionCount];
                cellOffsetY[k] = new byte[regionCount];
                channelVolumes[k] = new byte[regionCount];
                channelEffects[k] = new byte[regionCount];
                animData[k] = new short[regionCount][];

                for (i = 0; i < regionCount; i++)
                {
                    // Đọc id điểm chỉ nền
                    cellCodes[k][i] = (byte) dis.readByte();
                    cellOffsetX[k][i] = (byte) dis.readByte();
                    cellOffsetY[k][i] = (byte) (cellHeight - 1 - dis.readByte());
                    channelEffects[k][i] = 0;

                    b = (byte) (dis.readByte());
                    animData[k][i] = new short[b];

                    for (j = 0; j < b; j++)
                    {
                        animData[k][i][j] = (short) dis.readShort();
                    }
                }

                // Khu vực neo đến
                regionCount = dis.readShort();
                areaFrom[k] = new byte[regionCount];
                areaX[k] = new byte[regionCount];
                areaY[k] = new byte[regionCount];
                areaFlags[k] = new byte[regionCount];

                for (i = 0; i < regionCount; i++)
                {
                    // Đọc id point
                    areaFrom[k][i] = (byte) dis.readByte();
                    areaX[k][i] = (byte) dis.readByte();
                    areaY[k][i] = (byte) (cellHeight - 1 - dis.readByte());
                    // bất kỳ công dụng gì KHÔNG
                    b = dis.readByte();

                    for (j = 0; j < b; j++)
                    {
                        // The extra values per area are read only to keep the stream aligned.
                        dis.readShort();
                    }
                }

            }
            dis.close();
            dis = null;
            is = null;
        }
        catch (Exception e)
        {
            // On failure, arrays already assigned keep their partial content.
            if (is != null)
            {
                try { is.close(); } catch (Exception e2) { }
            }
            if (dis != null)
            {
                try { dis.close(); } catch (Exception e2) { }
            }
        }
    }

    private static void snapToFloor(int i)
    {
        // Chỉ chạy khi khoá kiểm tra khớp
        if (integrityKey == (hashString(stringTable[17]) - keyOffset))
        {
            // Nothing here runs unless the key check matches. Positions are fixed point, so
            // dividing by cellWidth2 gives the tile. chunkX adds cellWidth first so it stays
            // non-negative for tileX down to -cellWidth.
            int tileX = entityX[i] / cellWidth2; // ô X của điểm gốc
            int tileY = entityY[i] / cellHeight2;   // ô Y của điểm gốc

            // Lấy 4 hàng xung quanh
            int chunkX = (tileX + cellWidth) % cellWidth;
            int by = tileX / cellWidth;

            // Samples tile rows tileY-3 through tileY, four sub-rows each, into 16 flags. Outside
            // the map or on a chunk with no layer, all four flags are false.
            for (int j = 0; j < 4; j++)
            {
                int bx = tileY - 3 + j;
                int y1 = (bx + cellHeight) % cellHeight;
                int y2 = bx / cellHeight;
                boolean inBounds = (by < 0 || by >= mapChunksX || y2 < 0 || y2 >= mapRows)
                        ? false
                        : chunkIndex[by][y2] - 1 != -1;
                if (inBounds)
                {
                    cellOccupancy[0][(4 * j)] = blockPixels[chunkIndex[by][y2] - 1][chunkX][4 * y1];
                    cellOccupancy[0][(4 * j + 1)] = blockPixels[chunkIndex[by][y2] - 1][chunkX][4 * y1 + 1];
                    cellOccupancy[0][(4 * j + 2)] = blockPixels[chunkIndex[by][y2] - 1][chunkX][4 * y1 + 2];
                    cellOccupancy[0][(4 * j + 3)] = blockPixels[chunkIndex[by][y2] - 1][chunkX][4 * y1 + 3];
                }
                else
                {
                    cellOccupancy[0][(4 * j)] = false;
                    cellOccupancy[0][(4 * j + 1)] = false;
                    cellOccupancy[0][(4 * j + 2)] = false;
                    cellOccupancy[0][(4 * j + 3)] = false;
                }
            }

            for (int j = 0; j < 12; j++)
            {
                // Looks for an empty sub-row directly above a solid one. j counts quarter tiles to
                // lift, e.g. with cellHeight2 16384 and j = 2 the entity rises 8192. If no such
                // pair is found the position is left unchanged.
                if (!cellOccupancy[0][(12-j)] && cellOccupancy[0][(12-j-1)])
                {
                    entityY[i] -= j * (cellHeight2 / 4);
                    return;
                }
            }
        }
    }
}
