/*
 * Static helpers used when converting diagrams to and from the GXML v2 document model: unit
 * conversion and rounding, line-pattern codes, connection-point lookup, JAXB marshaller setup, and
 * image and embedded-resource handling. Connection points are matched against named tables of
 * ratio points held in a static map that is filled once when the class loads. Image helpers read
 * and change the document's embedded-resource list and the shape's image fields. A class-wide
 * counter names embedded images that have no file name, and one MappingManager is shared by every
 * caller.
 */
package com.solmeno.transform.gxml.v2;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Transform;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.ImageData;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle.IPattern;
import com.solmeno.transform.diagram.graphic.LineStyle.Pattern;
import com.solmeno.transform.gxml.document.v2.EmbeddedResource;
import com.solmeno.transform.gxml.document.v2.SolmenoDocument;
import com.solmeno.transform.gxml.document.v2.Shape;
import com.solmeno.transform.image.ImageHandler;
import com.solmeno.transform.image.ImageHandlerException;
import com.solmeno.transform.jaxb.JaxbXmlCdataMarshaller;
import com.solmeno.transform.jaxb.JaxbXmlMarshaller;
import com.solmeno.transform.mapping.MappingManager;
import com.solmeno.transform.mapping.MetaData;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.warnings.WarningHandler;
import com.solmeno.transform.warnings.types.ActionFailedWarning;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GxmlUtil {

   // Default units
   public static final Unit DEFAULT_POSITION_UNIT = Unit.pixel;
   public static final Unit DEFAULT_ROTATION_UNIT = Unit.degree;
   public static final Unit DEFAULT_SCALE_UNIT = Unit.ratio;

   /**
    * Class-wide counter used by setImageUrl to build ids such as "0.png" for images without a file
    * name; it is never reset, so ids keep growing across documents.
    */
   private static int imageId = 0;

   /**
    * Classpath resource loaded into the shared MappingManager the first time getMappingManager is
    * called.
    */
   private static final String LIBRARY_FILES = "/com/solmeno/transform/xml/v2/libraries.json";

   // Align constants
   public static final String ALIGN_ABOVE             = "above";
   public static final String ALIGN_TOP               = "top";
   public static final String ALIGN_MIDDLE            = "middle";
   public static final String ALIGN_BOTTOM            = "bottom";
   public static final String ALIGN_BELOW             = "below";
   public static final String ALIGN_LEFT              = "left";
   public static final String ALIGN_CENTER            = "center";
   public static final String ALIGN_RIGHT             = "right";
   public static final String ALIGN_RIGHTFLUSH        = "rightflush";

   public static final double ALIGN_LEFT_SPACING      = -5.0;
   public static final double ALIGN_ABOVE_SPACING     = -2.0;
   public static final double ALIGN_RIGHT_SPACING     =  5.0;
   public static final double ALIGN_BELOW_SPACING     =  2.0;

   /** offset added to shape's coordinates to form drop shadow */
   public static final double DROP_SHADOW_OFFSET      =  4.0;

   /** offset from 0,0 to upper-left corner of content. */
   public static final Point POSITION_OFFSET = new Point(40.0, 40.0, Unit.pixel);

   /** Padding between edge of contents and edge of bounding-box. */
   public static final Point PAGE_PADDING = new Point(20.0, 20.0, Unit.pixel);

   /**
    * Connection-point tables hold positions as ratios of the shape's box; computeIndex numbers
    * their entries in array order.
    */
   private static final Point[] CENTER = {
      // Center: (0.5, 0.5)
      new Point( 0.5,  0.5, Unit.ratio)
   };
   private static final Point[] MIDPOINT = {
      // Top: (0.5, 1.0), Left: (0.0, 0.5), Bottom: (0.5, 0.0), Right: (1.0, 0.5)
      new Point( 0.5,  1.0, Unit.ratio), new Point( 0.0,  0.5, Unit.ratio),
      new Point( 0.5,  0.0, Unit.ratio), new Point( 1.0,  0.5, Unit.ratio),
   };
   private static final Point[] LEFT_MIDPOINT = {
      // Left: (0.0, 0.5)
      new Point( 0.0,  0.5, Unit.ratio)
   };
   private static final Point[] TOP_MIDPOINT = {
      // Top: (0.5, 1.0)
      new Point( 0.5,  1.0, Unit.ratio)
   };
   private static final Point[] BOTTOM_MIDPOINT = {
      // Bottom: (0.5, 0.0)
      new Point( 0.5,  0.0, Unit.ratio)
   };
   private static final Point[] NONE = {};
   /**
    * Builds the vertices of a regular polygon as ratio points inside the unit box. The radius
    * 0.5/cos(PI/n) is the circumradius of a regular n-gon whose apothem is 0.5; for n = 8, PI/8
    * gives a radius of about 0.541.
    */
   public static Point[] computePolyPoints(int polygonSides) {
      final double internalAngle  = Math.PI/polygonSides;
      final UnitValue radius     = new UnitValue(0.5/Math.cos(internalAngle), Unit.pixel);
      final Point[] points       = TransformUtils.computePolyPoints(polygonSides, radius);

      Transform transform = new Transform();
      // Odd side counts are turned a quarter turn. Even counts are turned by PI/n - PI/2, which
      // for 8 sides is -3PI/8.
      if ((polygonSides & 0x1) == 0x1) {
         transform.setRotation(new UnitValue(Math.PI/2, Unit.radian));
      } else {
         transform.setRotation(new UnitValue(internalAngle - Math.PI/2, Unit.radian));
      }
      // Moves the polygon's centre to (0.5, 0.5) so it sits in the middle of the unit box.
      transform.setPosition(new Point(0.5, 0.5, Unit.pixel));
      transform.transform(points);

      // The points are computed in pixels and only relabelled as ratios, with their numbers
      // unchanged.
      for (Point point : points) {
         point.setUnit(Unit.ratio);
      }
      return points;
   }
   /**
    * Must be declared before the static block below, because static initialisers run in textual
    * order and ratioMap would otherwise store a null array.
    */
   private static final Point[] OCTAGON = computePolyPoints(8);

   /**
    * Maps the comma-separated names used in connection-point patterns to their ratio tables;
    * "none" and "null" both map to an empty table.
    */
   private static final Map<String, Point[]> ratioMap = new HashMap<String, Point[]>();
   static {
      ratioMap.put("Midpoint",      MIDPOINT);
      ratioMap.put("Center",        CENTER);
      ratioMap.put("Octagon",       OCTAGON);
      ratioMap.put("LeftMidpoint",  LEFT_MIDPOINT);
      ratioMap.put("TopMidpoint",   TOP_MIDPOINT);
      ratioMap.put("BottomMidpoint",BOTTOM_MIDPOINT);
      ratioMap.put("none",          NONE);
      ratioMap.put("null",          NONE);
   }

   private static MappingManager mappingManager;
   /**
    * Created and loaded on the first call; later calls return the same instance.
    */
   public static MappingManager getMappingManager() {
      if (mappingManager == null) {
         mappingManager = new MappingManager(null);
         mappingManager.loadResources(LIBRARY_FILES);
      }
      return mappingManager;
   }

   /**
    * Codes 0 to 4 map to solid, dotted and the three dash sizes; any other number gives
    * Pattern.none.
    */
   public static IPattern getPattern(int number) {
      switch (number) {
      case 0:
         return Pattern.solid;
      case 1:
         return Pattern.dotted;
      case 2:
         return Pattern.dashedSmall;
      case 3:
         return Pattern.dashedMedium;
      case 4:
         return Pattern.dashedLarge;
      default:
         return Pattern.none;
      }
   }

   /**
    * Returns the code for the specified pattern.
    *
    * @param pattern
    *           the pattern
    * @return the code for the specified pattern
    */
   public static int getPatternIndex(IPattern pattern) {
      // Reverse of getPattern: none gives -1, and solid or any pattern not listed here gives 0.
      if (pattern.equals(Pattern.none)) {
         return -1;
      } else if (pattern.equals(Pattern.dotted)) {
         return 1;
      } else if (pattern.equals(Pattern.dashedSmall)) {
         return 2;
      } else if (pattern.equals(Pattern.dashedMedium)) {
         return 3;
      } else if (pattern.equals(Pattern.dashedLarge)) {
         return 4;
      }
      return 0;
   }

   /**
    * Compute the connection point index for the specified position.
    *
    * @param ratio the ratio value
    * @param connectionPointPattern the connection point pattern
    * @return the connection point index
    */
   public static int computeIndex(Point ratio, String connectionPointPattern) {
      // Each name is looked up in ratioMap and the tables' indices are chained. For
      // "Midpoint,Center", Midpoint covers indices 0 to 3 and Center is index 4.
      final String[] connectionPointPatterns = connectionPointPattern.split(",");

      final List<Point> closest = new ArrayList<Point>();
      final List<Integer> closestIndex = new ArrayList<Integer>();

      Point[] ratios;
      int index = 0;
      for (String pattern : connectionPointPatterns) {
         ratios = ratioMap.get(pattern);
         // Picks the best point within one table, then records it with its index shifted by the
         // sizes of all earlier tables.
         int closestIndexPoint = ratio.closestPointIndex(ratios);
         closest.add(ratios[closestIndexPoint]);
         closestIndex.add(index + closestIndexPoint);
         index += ratios.length;
      }

      // Compares the per-table winners against each other; the returned index is the global index
      // stored for the winning table.
      Point closestMatch = ratio.closestPoint(closest);

      int finalIndex = closest.indexOf(closestMatch);

      if (finalIndex == -1) { // BUG
         double happy = 0; // For setting breakpoint.
         happy++;
      }
      return closestIndex.get(closest.indexOf(closestMatch));
   }

   /**
    * The "format" option switches on formatted output, and it defaults to false when there are no
    * options. A "classLoader" option, if given, is passed to the marshaller.
    */
   public static JaxbXmlMarshaller<SolmenoDocument> getMarshaller(TransformerOptions transformerOptions) {
      boolean formatted = transformerOptions != null ? transformerOptions.getProperty("format", Boolean.valueOf(false)).booleanValue() : false;
      ClassLoader classLoader = transformerOptions != null ? (ClassLoader) transformerOptions.getProperty("classLoader") : null;
      JaxbXmlCdataMarshaller<SolmenoDocument> marshaller;
      if (classLoader != null) {
         marshaller = new JaxbXmlCdataMarshaller<SolmenoDocument>(classLoader, SolmenoDocument.class);
      } else {
         marshaller = new JaxbXmlCdataMarshaller<SolmenoDocument>(SolmenoDocument.class);
      }
      // Elements named "text" are written as CDATA sections.
      marshaller.addCDataNode("text");
      marshaller.setFormattedOutput(formatted);
      return marshaller;
   }

   /**
    * Rounds to the nearest 0.5 by doubling, rounding and halving. For example, 2.3 becomes 4.6,
    * then 5, then 2.5, and 2.2 becomes 2.0.
    */
   public static double round(double d) {
      d *= 2.0;
      d = Math.round(d);
      d /= 2.0;
      return d;
   }

   /**
    * Each coordinate goes through toInt, so a spatial point ends up as whole pixels.
    */
   public static Dimension toDimension(Point point) {
      return new Dimension(toInt(point.getX()), toInt(point.getY()));
   }

   /**
    * Converts the value to the default unit of its kind (pixel, degree or ratio) and rounds it to
    * the nearest integer. A unit that is none of these kinds keeps its own unit.
    */
   public static int toInt(UnitValue unitValue) {
      double value;
      if (unitValue.getUnit().isSpatial()) {
         value = unitValue.getValue(DEFAULT_POSITION_UNIT);
      } else if (unitValue.getUnit().isAngle()) {
         value= unitValue.getValue(DEFAULT_ROTATION_UNIT);
      } else if (unitValue.getUnit().isScalar()) {
         value = unitValue.getValue(DEFAULT_SCALE_UNIT);
      } else {
         value = unitValue.getValue();
      }
      return (int)Math.round(value);
   }

   /**
    * Uses the same unit choice as toInt, but keeps half steps through round. For example, 3.26 px
    * becomes 3.5.
    */
   public static double toDouble(UnitValue unitValue) {
      double value;
      if (unitValue.getUnit().isSpatial()) {
         value = unitValue.getValue(DEFAULT_POSITION_UNIT);
      } else if (unitValue.getUnit().isAngle()) {
         value = unitValue.getValue(DEFAULT_ROTATION_UNIT);
      } else if (unitValue.getUnit().isScalar()) {
         value = unitValue.getValue(DEFAULT_SCALE_UNIT);
      } else {
         value = unitValue.getValue();
      }
      return round(value);
   }

   /**
    * If two resources share an id, the one later in the list replaces the earlier one.
    */
   public static Map<String, EmbeddedResource> generateEmbeddedResourceMap(List<EmbeddedResource> embeddedResources) {
      Map<String, EmbeddedResource> embeddedResourceMap = new HashMap<String, EmbeddedResource>();
      for (EmbeddedResource embeddedResource : embeddedResources) {
         embeddedResourceMap.put(embeddedResource.getId(), embeddedResource);
      }
      return embeddedResourceMap;
   }

   /**
    * Returns the first resource with a matching id. A null id never matches, because the
    * comparison calls equals on the stored id.
    */
   public static EmbeddedResource getEmbeddedResource(String id, List<EmbeddedResource> embeddedResources) {
      for (EmbeddedResource embeddedResource : embeddedResources) {
         if (embeddedResource.getId().equals(id)) {
            return embeddedResource;
         }
      }
      return null;
   }

   /**
    * Produces an image URL for the shape. Base64 data is stored as an embedded resource that the
    * shape references by id. Any other URL is set directly on the shape, and an embedded resource
    * with the same file name is removed. Returns null when encoding fails.
    */
   public static String setImageUrl(SolmenoDocument document, Shape gxmlShape,
                                    ImageGraphic imageGraphic, ImageHandler imageHandler,
                                    TransformerOptions transformerOptions) {
      String imageUrl = null;
      MimeType mimeType = imageGraphic.getImageData().getMimeType();
      // Only JPEG, PNG and GIF are kept; any other type is encoded as PNG.
      if (!MimeType.IMAGE_JPEG.equals(mimeType) &&
            !MimeType.IMAGE_PNG.equals(mimeType) &&
            !MimeType.IMAGE_GIF.equals(mimeType)) {
         mimeType = MimeType.IMAGE_PNG; // Fall back to PNG for types other than jpeg, png or gif
      }
      // On failure a warning is raised and imageUrl stays null. Neither branch below then changes
      // the shape.
      try {
         imageUrl = imageHandler.createImageUrl(imageGraphic, mimeType, transformerOptions);
      } catch (ImageHandlerException e) {
         transformerOptions.getWarningHandler().warn(new ActionFailedWarning("Could not encode the image!", e));
      }
      if (ImageData.isBase64(imageUrl)) {
         // Reuses a resource whose id equals the image's file name. When the file name is null the
         // lookup always misses, so a new resource is added.
         EmbeddedResource embeddedResource = GxmlUtil.getEmbeddedResource(imageGraphic.getFileName(), document.getEmbeddedResources());
         if (embeddedResource == null) {
            embeddedResource = new EmbeddedResource();
            document.getEmbeddedResources().add(embeddedResource);
         }
         embeddedResource.setImageData(imageUrl);
         embeddedResource.setMimeType(mimeType.getContentType());
         String id = imageGraphic.getFileName();
         // Without a file name the id is the counter plus the type's first extension, for example
         // "0.png"; the counter moves on only in this case.
         if (id == null) {
            if (mimeType.getExtensions().length > 0) {
               id = imageId + "." + mimeType.getExtensions()[0];
            } else {
               id = imageId + ".unknown";
            }
            imageId++;
         }
         embeddedResource.setId(id);
         gxmlShape.setEmbeddedResourceId(id);
      } else if (imageUrl != null) {
         EmbeddedResource embeddedResource = GxmlUtil.getEmbeddedResource(imageGraphic.getFileName(), document.getEmbeddedResources());
         if (embeddedResource != null) {
            document.getEmbeddedResources().remove(embeddedResource);
         }
         gxmlShape.setImageUrl(imageUrl);
      }
      return imageUrl;
   }

   /**
    * Collects the shape's image fields under fixed keys: "embeddedResourceData", "data", "src",
    * "imgid", "filename" and "ceoid". Fields that are null are left out.
    */
   public static Map<String, String> getImageData(Shape gxmlShape, Map<String, EmbeddedResource> embeddedResourceMap) {
      Map<String, String> imageInfo = new HashMap<String, String>();
      EmbeddedResource embeddedResource;
      if (gxmlShape.getEmbeddedResourceId() != null) {
         embeddedResource = embeddedResourceMap.get(gxmlShape.getEmbeddedResourceId());
         // A shape that names an embedded resource missing from the map is treated as an error
         // rather than skipped.
         if (embeddedResource == null) {
            throw new RuntimeException("Image data was not found.");
         }
         imageInfo.put("embeddedResourceData", embeddedResource.getImageData());
      }
      if (gxmlShape.getData() != null) {
         imageInfo.put("data", gxmlShape.getData());
      }
      if (gxmlShape.getImageUrl() != null) {
         imageInfo.put("src", gxmlShape.getImageUrl());
      }
      if (gxmlShape.getImageId() != null) {
         imageInfo.put("imgid", String.valueOf(gxmlShape.getImageId()));
      }
      if (gxmlShape.getFilename() != null) {
         imageInfo.put("filename", gxmlShape.getFilename());
      }
      if (gxmlShape.getCeoId() != null) {
         imageInfo.put("ceoid", gxmlShape.getCeoId());
      }
      return imageInfo;
   }

   /**
    * Fills in part "offset" values from the metadata.
    *
    * The offsets list is read from the metadata under offsetsKey. If a map of customized offsets
    * exists under offsetsMapKey, its entries are set into the list; when no list is present, one
    * holding offsetCount zero values is created first.
    *
    * Keys of the map are strings representing integer indices. If the index is negative, it is added to the length --
    * e.g. for a length of 4, the index "-1" translates to an index value of 3 (the last index).
    */
   public static List<Integer> getPartOffsets(final String offsetsKey, final String offsetsMapKey,
                                              final MetaData metaData, final int offsetCount, WarningHandler warningHandler) {
      // When no customised-offsets map is present, the list is returned as read, which may be
      // null.
      List<Integer> offsets = metaData.getValueAs(offsetsKey, List.class);
      final Map<String, Integer> offsetsMap = metaData.getValueAs(offsetsMapKey, Map.class);
      if (offsetsMap != null) {
         if (offsets == null) {
            offsets = new ArrayList<Integer>();
            for (int i = 0; i < offsetCount; i++) {
               offsets.add(0);
            }
         }
         // A key that does not parse as an integer, or an index outside the list, throws; the
         // exception goes to the warning handler and the remaining entries are still applied.
         for (Map.Entry<String,Integer> entry : offsetsMap.entrySet()) {
            try {
               int index = Integer.parseInt(entry.getKey());
               if (index < 0) {
                  // Negative keys count back from offsetCount, not from the list's actual size, so
                  // the two should agree when a list comes from the metadata.
                  index = offsetCount + index;
               }
               offsets.set(index, entry.getValue());
            } catch (RuntimeException ex) {
               warningHandler.handleException(ex);
            }
         }
      }
      return offsets;
   }
}
