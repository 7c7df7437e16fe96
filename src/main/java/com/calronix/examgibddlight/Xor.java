/*
 * Applies a repeating-key XOR to text and bytes, and writes the bundled pdd1.html asset into a
 * private app file through that transform.
 */
package com.calronix.examgibddlight;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Xor {
    /**
     * Byte i is XORed with password byte i modulo the password length, so a 10-byte input with a
     * 7-byte password uses password byte 1 again at index 8.
     */
    public byte[] encrypt (String inputString, String password)
    {
        byte[] inputBytes = inputString.getBytes();
        byte[] passBytes = password.getBytes();
        byte[] outputBytes = new byte[inputBytes.length];

        // XOR with the password repeated over the input
        for(int i = 0; i < inputBytes.length; i++)
        {
            outputBytes[i] = (byte)(inputBytes[i] ^ passBytes[i % passBytes.length]);
        }
        return outputBytes;
    }

    /**
     * XORing twice restores a byte, so 0x41 ^ 0x63 = 0x22 and 0x22 ^ 0x63 = 0x41; both methods use
     * the default charset.
     */
    public String decrypt(byte[] input, String password)
    {
        byte[] outputBytes = new byte[input.length];
        byte[] passBytes = password.getBytes();

        for(int i = 0; i < input.length; i++)
        {
            outputBytes[i] = (byte)(input[i] ^ passBytes[i % passBytes.length]);
        }

        String output = new String(outputBytes);
        return output;
    }

    /**
     * readLine drops line terminators and none are written back; errors are only printed, so
     * callers cannot tell whether the file was written.
     */
    public void decryptHTML(Context context) {

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("pdd1.html")));

            BufferedWriter outLast = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("pdd1.html",Context.MODE_PRIVATE)));

            String strLine;

            while ((strLine = in.readLine()) != null)   {
                outLast.write(encrypt(strLine, "comment").toString());
            }
            in.close();
            outLast.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }
}
