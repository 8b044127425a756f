/*
 * Part of the dispatch server STAND-IN (not the real dispatch server): makes the files the app
 * downloads. Sounds are short plain tones made here as WAV bytes; the route graph is imported
 * from grad.osm with graphhopper-reader-osm 0.10.0 (car, CH weighting "shortest").
 */
package stubs.server;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.util.CmdArgs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class DispatchFiles {

    /** A sine tone as 8 kHz, 8-bit mono WAV. */
    static byte[] ton(int hz, int ms) {
        int n = 8 * ms;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + n, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);        // PCM
        le(out, 1, 2);        // mono
        le(out, 8000, 4);     // sample rate
        le(out, 8000, 4);     // byte rate
        le(out, 1, 2);        // block align
        le(out, 8, 2);        // bits per sample
        out.writeBytes("data".getBytes());
        le(out, n, 4);
        for (int i = 0; i < n; i++)
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write((v >> (8 * i)) & 0xff);
    }

    /** Imports the .osm file into a new GraphHopper graph folder (the app's routes/serbia-latest). */
    static File napraviGraf(File osm) throws IOException {
        File dir = Files.createTempDirectory("dispatch-graf").toFile();
        dir.deleteOnExit();
        CmdArgs args = new CmdArgs();
        args.put("datareader.file", osm.getAbsolutePath());
        args.put("graph.location", dir.getAbsolutePath());
        args.put("graph.flag_encoders", "car");
        args.put("prepare.ch.weightings", "shortest");
        args.put("prepare.min_network_size", 0);             // the network is tiny: keep all of it
        args.put("prepare.min_one_way_network_size", 0);
        args.put("graph.dataaccess.segment_size", 1 << 12);  // small files instead of 1 MB segments
        GraphHopper gh = new GraphHopperOSM().init(args);
        gh.importOrLoad();
        gh.close();
        for (File f : dir.listFiles())
            f.deleteOnExit();
        return dir;
    }

    static void obrisi(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
        dir.delete();
    }

    static String stranica(String naslov, String tekst) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + naslov + "</title></head>"
                + "<body style=\"background:#222;color:#fff;text-align:center;font-family:sans-serif\">"
                + "<h1>" + naslov + "</h1><p>" + tekst + "</p></body></html>";
    }
}
