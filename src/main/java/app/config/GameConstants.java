/*
 * Shared constants that implementing classes such as RoleData use unqualified; as interface
 * fields, all are implicitly public, static and final.
 */
package app.config;

import java.util.Random;

public interface GameConstants {
    public int tryLimit = 240;

    public int lengthLimit = 320;

    public int gotoCode = 0;

    public int longCode = 0;

    public int levelCap = 14;

    public int maxCount = 20;

    public byte elseCode = 0;

    /**
     * (byte)0xFF is -1, so comparing it with an int 255 is false; caseCode has the same value.
     */
    public byte noneIndex = (byte)0xFF;

    public byte caseCode = (byte)0xFF;

    public byte defaultStep = 1;

    public byte tickStep = 1;

    /**
     * One Random shared by every user, created when the interface is initialized.
     */
    public static Random random = new Random();
    /**
     * Implicitly final, so it stays 0.
     */
    public static int charCode = 0;

    public int viewCount = 5;

    public int voidCode = 3;

    public int frameCount = 6;

    public int queueSize = 2;

	public int kindCount = 7;

    public int stateCount = 1;
    public int actionCount = 4;
    public byte byteCode = 1;
    public byte widthCode = 0;
    public byte newCode = 7;
    public byte modeCode = 0;

    public byte forCode = 1;
    public byte ifCode = 2;
    public byte unitCode = 3;
    public byte gridCode = 4;
    public byte doCode = 5;
    public byte intCode = 6;
    public byte endCode = 7;
    public byte phaseCode = 8;
    public byte orderCode = 9;
    public byte indexCode = 10;
    public byte nullCode = 11;
    public byte rowCode = 12;
    public byte columnCode = 13;

}
