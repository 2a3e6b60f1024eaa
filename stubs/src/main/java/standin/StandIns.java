/*
 * Runs the stand-in servers on 127.0.0.1: the IM server (standin.ImServer), the upload server
 * (standin.UploadServer), which delivers media messages through it, and the stat server
 * (standin.StatServer).
 *
 *   java standin.StandIns <imPort> <uploadPort> <statPort> <user=ticket,...> <appId=key,...>
 *   (port 0: a free one)
 */
package standin;

public class StandIns {

    public static void main(String[] args) throws Exception {
        ImServer im = new ImServer(ImServer.parsePairs(args.length > 4 ? args[4] : ""),
                ImServer.parsePairs(args.length > 3 ? args[3] : ""));
        im.start(Integer.parseInt(args[0]));
        UploadServer upload = new UploadServer(im);
        upload.start(Integer.parseInt(args[1]));
        StatServer stat = new StatServer();
        stat.start(Integer.parseInt(args[2]));
        System.out.println("IM server stand-in on 127.0.0.1:" + im.getPort());
        System.out.println("upload server stand-in on 127.0.0.1:" + upload.getPort());
        System.out.println("stat server stand-in on 127.0.0.1:" + stat.getPort());
    }
}
