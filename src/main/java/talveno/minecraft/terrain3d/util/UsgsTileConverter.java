package talveno.minecraft.terrain3d.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import talveno.minecraft.core.FileDownloader;

/**
 * Writes the files that sit beside converted tiles on the server: the projection sidecar and the
 * world's file list.
 */
public class UsgsTileConverter {

    /**
     * Writes an HTML page naming the tiles' projection as "EPSG:&lt;code&gt;", which
     * CoordinateTranslator reads back from a world's .html file.
     *
     * @param epsg the EPSG code, for example "28356"
     */
    public static void writeSidecar(File html, String epsg) throws IOException {
        String text = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head><title>EPSG:" + epsg + "</title></head>\n" +
                "<body><p>Projection: EPSG:" + epsg + "</p></body>\n" +
                "</html>\n";
        Files.writeString(html.toPath(), text, StandardCharsets.UTF_8);
    }

    /**
     * Writes "fileList_&lt;listName&gt;.txt" into the folder: the sidecar "&lt;listName&gt;.html"
     * first, then the names of the folder's files ending in ext, sorted, one per line.
     *
     * @throws IOException if the sidecar is missing, since a world without one can't be loaded
     */
    public static void writeFileList(File folder, String listName, String ext) throws IOException {
        File sidecar = new File(folder, listName + ".html");
        if (!sidecar.isFile()) {
            throw new IOException("No projection sidecar " + sidecar + " to list");
        }
        String[] names = folder.list((dir, name) -> name.endsWith(ext));
        if (names == null) {
            throw new IOException("files could not be listed in folder: " + folder);
        }
        Arrays.sort(names);
        List<String> lines = new ArrayList<>();
        lines.add(sidecar.getName());
        lines.addAll(Arrays.asList(names));
        Files.write(new File(folder, FileDownloader.getFilelistFilename(listName)).toPath(), lines, StandardCharsets.UTF_8);
        System.out.println("Listed " + names.length + " " + ext + " files in " + FileDownloader.getFilelistFilename(listName));
    }
}
