/*
 * Stand-in for the OTDR device (the remote test unit) that the Measuring menu drives with TL1 over TCP.
 * Build the project, then start it with:  java -cp target/classes stubs/OtdrDevice.java <port> [reverse]
 * It listens on 127.0.0.1:<port>, answers the commands TL1RTUClient sends, logs each one to stdout and
 * measures a simulated 20 km fibre: a reflective connector at 5 km, a 0.3 dB splice at 12 km and a
 * reflective end at 20 km ("reverse": the same fibre from its far end). The trace is packed with the
 * program's own SorFile writer.
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class OtdrDevice {

    static final String[] LMAX = {"2", "5", "10", "25", "50", "100"};            // km
    static final double[] RES = {0.25, 0.5, 1, 2, 4, 8, 16};                       // m
    static final int[] PLS = {5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000}; // ns
    static final int[] NAVR = {16, 64, 256, 1024, 4096, 16384};
    static final int[] TAVR = {5, 15, 30, 60, 180, 300};                           // s, sent as mm-ss
    static final int AVERAGES_PER_STEP = 1024;
    static final double C = 299792.46875;                                          // km/s

    final Map<String, String> prm = new HashMap<>();
    final boolean reverse;
    final Random random = new Random();
    String mode = null;            // AVER or LIVE while a measurement runs
    int steps, step, averages = 1;

    OtdrDevice(boolean reverse) {
        this.reverse = reverse;
        String[] init = {"WL", "SM 1310", "LMAX", "25", "RES", "1", "PLS", "100", "NAVR", "1024", "TAVR", "00-15",
                "BC", "-79.0", "RI", "1.46800", "ISTA", "OFF", "ISLP", "OFF", "ISHR", "OFF", "ISFL", "OFF"};
        for (int i = 0; i < init.length; i += 2)
            prm.put(init[i], init[i + 1]);
    }

    public static void main(String[] args) throws Exception {
        OtdrDevice device = new OtdrDevice(args.length > 1 && args[1].equals("reverse"));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("OTDR stand-in listening on 127.0.0.1:" + server.getLocalPort());
            while (true)
                device.serve(server.accept());
        }
    }

    /** One link at a time: commands end with ';', each gets one reply, the client closes. */
    void serve(Socket socket) throws Exception {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder text = new StringBuilder();
            for (int b; (b = in.read()) != -1; ) {
                if (b != ';') {
                    text.append((char) b);
                    continue;
                }
                System.out.println("<- " + text.toString().trim());
                out.write(answer(text.toString().trim()));
                out.flush();
                text.setLength(0);
            }
        } catch (Exception e) {
            System.out.println("link: " + e.getMessage());
        }
        System.out.println("link closed");
    }

    static byte[] reply(String ctag, String type, String param) {
        String s = "\r\n\n   OTDR-1\r\nM  " + ctag + " COMPLD\r\n   " + type + "\r\n   " + param + "\r\n;";
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** command:SID:UID:ctag:data */
    byte[] answer(String text) throws Exception {
        String[] f = text.split(":", 5);
        String cmd = f[0], ctag = f.length > 3 ? f[3] : "", data = f.length > 4 ? f[4] : "";
        String name = cmd.substring(cmd.lastIndexOf('-') + 1);
        if (cmd.startsWith("GET-MEAS-PLS-") && list(name) != null)
            return reply(ctag, "OK", String.join("\r\n   ", list(name)));
        if (cmd.startsWith("GET-MEAS-PRM-") && prm.containsKey(name))
            return reply(ctag, "OK", prm.get(name));
        if (cmd.startsWith("SET-MEAS-PRM-") && prm.containsKey(name) && !data.isEmpty()) {
            prm.put(name, data);
            for (String l : new String[] {"RES", "PLS", "NAVR", "TAVR"})
                fit(l);
            return reply(ctag, "OK", data);
        }
        switch (cmd) {
            case "ACT-USER": case "GET-PROT-REV": case "GET-PROT-VER": case "GET-SOFT-VER": case "GET-FULL-VER":
                return reply(ctag, "OK", "1.0");
            case "GET-SOFT-NAME":
                return reply(ctag, "OK", "OTDR stand-in");
            case "CONN-DEV-INIT": case "DISC-DEV":
                return reply(ctag, "OK", "OTDR-1");
            case "STRT-MEAS-ITER":
                mode = data;
                step = 0;
                averages = 0;
                steps = prm.get("ISTA").equals("ON") ? seconds(prm.get("TAVR"))
                        : Math.max(2, (int) num("NAVR") / AVERAGES_PER_STEP);
                return reply(ctag, "OK", "" + steps);
            case "STEP-MEAS-ITER":
                if (mode == null)
                    return reply(ctag, "DENIED", "ER_NO_MEASUREMENT");
                Thread.sleep(1000);
                step++;
                if (mode.equals("LIVE")) {    // each live step is a fresh short measurement
                    averages = AVERAGES_PER_STEP;
                    return reply(ctag, "OK", "" + step);
                }
                averages = prm.get("ISTA").equals("ON") ? step * AVERAGES_PER_STEP
                        : (int) num("NAVR") * step / steps;
                if (step < steps)
                    return reply(ctag, "OK", "" + step);
                mode = null;
                return reply(ctag, "OK_LAST", "" + step);
            case "STOP-MEAS-ITER":
                mode = null;
                return reply(ctag, "OK", "" + step);
            case "GET-MEAS-SOR":
                byte[] sor = sor(Math.max(1, averages));
                byte[] head = reply(ctag, "OK", "" + sor.length);
                byte[] all = new byte[head.length + sor.length];
                System.arraycopy(head, 0, all, 0, head.length);
                System.arraycopy(sor, 0, all, head.length, sor.length);
                return all;
        }
        return reply(ctag, "DENIED", "ER_UNKNOWN_COMMAND");
    }

    double num(String name) {
        return Double.parseDouble(prm.get(name).replaceAll("[^0-9.\\-]", ""));
    }

    static int seconds(String mmss) {
        int s = 0;
        for (String part : mmss.split("-"))
            s = s * 60 + Integer.parseInt(part.trim());
        return s;
    }

    static String fmt(double v) {
        return v == Math.rint(v) ? "" + (long) v : "" + v;
    }

    /** Resolution and pulse widths follow the range; averages and times follow range and resolution. */
    String[] list(String name) {
        double lmax = num("LMAX"), points = lmax * 1000 / num("RES");
        StringBuilder s = new StringBuilder();
        switch (name) {
            case "WL": return new String[] {"SM 1310", "SM 1550"};
            case "LMAX": return LMAX;
            case "RES":
                for (double r : RES)
                    if (lmax * 1000 / r <= 65536 && lmax * 1000 / r >= 2000) s.append(",").append(fmt(r));
                break;
            case "PLS":
                for (int p : PLS)
                    if (p <= 100 * lmax && p >= 0.4 * lmax) s.append(",").append(p);
                break;
            case "NAVR":
                for (int n : NAVR)
                    if (n * points <= (1 << 28)) s.append(",").append(n);
                break;
            case "TAVR":
                for (int t : TAVR)
                    if (t >= points / 10000) s.append(",").append(String.format("%02d-%02d", t / 60, t % 60));
                break;
            default: return null;
        }
        return s.substring(1).split(",");
    }

    /** A value that left its list (after a range or resolution change) moves to the nearest entry. */
    void fit(String name) {
        String[] l = list(name);
        String best = l[0];
        for (String v : l) {
            if (v.equals(prm.get(name)))
                return;
            if (Math.abs(value(name, v) - value(name, prm.get(name))) < Math.abs(value(name, best) - value(name, prm.get(name))))
                best = v;
        }
        prm.put(name, best);
    }

    double value(String name, String v) {
        return name.equals("TAVR") ? seconds(v) : Double.parseDouble(v);
    }

    /**
     * The trace from the current settings, in display dB (5 log10 of the received power): backscatter
     * with the wavelength's slope, event losses spread over the pulse, reflections as peaks as high
     * as SorFile.calcReflectance reads them back, and noise that falls with the square root of the
     * averages.
     */
    byte[] sor(int nAverages) throws Exception {
        double lmax = num("LMAX"), res = num("RES") / 1000, n = num("RI"), bc = -num("BC");
        int wl = (int) num("WL"), pw = (int) num("PLS"), points = (int) Math.round(lmax / res) + 1;
        double alpha = wl < 1400 ? 0.33 : 0.19, end = 20;
        double[][] events = reverse    // km, loss dB, reflectance dB (0: none)
                ? new double[][] {{8, 0.3, 0}, {15, 0.5, -35}}
                : new double[][] {{5, 0.5, -35}, {12, 0.3, 0}};
        double pulseKm = C * 1e-9 * pw / (2 * n);
        int w = Math.max(1, (int) Math.round(pulseKm / res));
        double sigma = 1e-3 / Math.sqrt(nAverages);
        double level = pw / 1000.0;    // backscatter power at the start
        double[] p = new double[points];
        for (int i = 0; i < points; i++) {
            double z = i * res, loss = alpha * Math.min(z, end);
            for (double[] e : events)
                if (z > e[0]) loss += e[1];
            p[i] = z <= end ? level * Math.pow(10, -loss / 5) : 0;
        }
        double[] s = new double[points];  // backscatter smoothed over the pulse
        double sum = 0;
        for (int i = 0; i < points; i++) {
            sum += p[i] - (i >= w ? p[i - w] : 0);
            s[i] = sum / Math.min(i + 1, w);
        }
        peak(s, 0, w, level, -45, bc, pw);
        for (double[] e : events)
            if (e[2] != 0 && e[0] / res < points)
                peak(s, (int) Math.round(e[0] / res), w, s[(int) Math.round(e[0] / res) - 1], e[2], bc, pw);
        int iEnd = (int) Math.round(end / res);
        if (iEnd < points)
            peak(s, iEnd, w, s[iEnd - 1], -20, bc, pw);

        SorFile f = new SorFile();
        f.genParams.nominalWaveLength = (short) wl;
        f.genParams.fiberID = reverse ? "far end" : "near end";
        f.supParams.opticalModuleID = "OTDR stand-in";
        f.fxdParams.actualWaveLength = (short) wl;
        f.fxdParams.totalNumberOfPulseWidthsUsed = 1;
        f.fxdParams.pulseWidthsUsed = new short[] {(short) pw};
        f.fxdParams.dataSpacing = new int[] {(int) Math.round(res * n / C * 1e14)};
        f.fxdParams.numberOfDataPointsForEachPulseWidth = new int[] {points};
        f.fxdParams.groupIndex = (int) Math.round(n * 100000);
        f.fxdParams.backscatterCoefficient = (short) Math.round(bc * 10);
        f.fxdParams.numberOfAverages = nAverages;
        f.fxdParams.averagingTime = prm.get("ISTA").equals("ON") ? seconds(prm.get("TAVR")) * 10 : 0;
        f.fxdParams.acquisitionRange = (int) Math.round(lmax * n / C * 1e10);
        f.fxdParams.acquisitionRangeDistance = (int) Math.round(lmax * 10);
        f.dataPts.createDataPtsItems(points, (short) 1);
        f.dataPts.totalDataPointsUsingScaleFactor[0] = points;
        f.dataPts.scaleFactors[0] = 1000;
        for (int i = 0; i < points; i++) {
            double measured = Math.max(s[i] + sigma * random.nextGaussian(), sigma / 10);   // the floor clips at sigma / 10
            double db = 15 - 5 * Math.log10(measured);
            f.dataPts.data[i] = (int) Math.max(0, Math.min(65535, Math.round(db * 1000)));
        }
        f.isDataPtsPresent = true;
        File tmp = File.createTempFile("otdr", ".sor");
        try {
            f.saveSorFileBuffer(tmp.getPath());
            return Files.readAllBytes(tmp.toPath());
        } finally {
            tmp.delete();
        }
    }

    /** A reflection: a plateau one pulse long over the backscatter b, then a short detector tail. */
    static void peak(double[] s, int at, int w, double b, double reflectance, double bc, int pw) {
        double q = bc + 10 * Math.log10(1.0 / pw);
        double rise = b * Math.pow(10, (reflectance + q) / 10);
        for (int i = at; i < s.length && i < at + 4 * w; i++)
            s[i] += i < at + w ? rise : rise * Math.exp(-3.0 * (i - at - w + 1) / w);
    }
}
