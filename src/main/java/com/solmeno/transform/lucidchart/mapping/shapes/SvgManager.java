package com.solmeno.transform.lucidchart.mapping.shapes;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public class SvgManager {
    /**
     * Map from name to svg
     */
    private static final HashMap<String, String> svgMap = new HashMap<>();

    /**
     * Static initializer to read the files and create the map in memory
     */
    static {
        // Any failure here is rethrown unchecked, so class initialization fails and every later
        // use of SvgManager fails too.
        try {
            List<String> shapeNames = Lists.newArrayList();
            // Read in shape names from csv
            try (InputStream inputStream = SvgManager.class.getClassLoader()
                    .getResourceAsStream("shapes/svg/info.csv");
                 Scanner scanner = new Scanner(inputStream, "UTF-8")) {

                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    // The shape name is the second comma-separated field of each row. A blank line
                    // or a row without a comma throws and aborts loading.
                    String shapeName = line.split(",")[1];
                    shapeNames.add(shapeName);
                }
            }

            // Read in svg content and match with shape name
            for (int i = 0; i < shapeNames.size(); i++) {
                // Row i of info.csv pairs with resource i.svg, counting from 0, so row order must
                // match file numbering. A missing file yields a null stream and throws.
                try (InputStream inputStream = SvgManager.class.getClassLoader()
                        .getResourceAsStream("shapes/svg/" + Integer.toString(i) + ".svg");
                     Scanner scanner = new Scanner(inputStream, "UTF-8")) {

                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole file as one token. An empty file throws.
                    String svg = scanner.useDelimiter("\\A").next();
                    // A repeated shape name keeps the svg of its last row.
                    svgMap.put(shapeNames.get(i), svg);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Get the ids of all the svgs contained in the library
     * 
     * @return an array of all the svg ids
     */
    public static String[] getSvgIds() {
        return svgMap.keySet().toArray(new String[0]);
    }

    /**
     * Check if the the library has an svg for this id
     * 
     * @param id Id of the svg being checked
     * @return True if the library has an svg for this id, otherwise false
     */
    public static boolean hasSvg(String id) {
        return svgMap.containsKey(id);
    }

    /**
     * Get the svg string for this id
     * 
     * @param id Id of the svg being fetched
     * @return The svg for this id, null if no svg exists with this id
     */
    public static String getSvg(String id) {
        return svgMap.get(id);
    }
}
