/*
 * Turns a Mermaid sequence diagram, given as JSON, into a Diagram of nodes. buildGraphModel uses
 * Gson to read the JSON into a SequenceDiagramDTO, and buildDiagram expects that DTO back and
 * casts it before use. Every shape goes through the same two steps: the shared ShapeMappingManager
 * picks a Mapping from the shape name, then the NodeBuilderFactory picks a builder for that DTO
 * and mapping. Nodes are appended in a fixed order: boxes, actors, loops, notes and activations,
 * then message lines, each followed by its sequence number when shown.
 */
package com.solmeno.transform.mermaid.builders.sequenceDiagram;

import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.mermaid.builders.DiagramBuilder;
import com.solmeno.transform.mermaid.builders.LineNodeBuilder;
import com.solmeno.transform.mermaid.builders.NodeBuilder;
import com.solmeno.transform.mermaid.builders.NodeBuilderFactory;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.GraphDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.ActivationDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.ActorDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.BoxDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.LoopDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.MessageDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.NoteDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.SequenceDiagramDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.SequenceNumberDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.mapping.shapes.ShapeMappingManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceDiagramBuilder extends DiagramBuilder {
    private static final Logger log = LoggerFactory.getLogger(SequenceDiagramBuilder.class);

    /**
     * Static, so one mapping manager serves every builder instance, while the node builder factory
     * below is created once per instance.
     */
    static ShapeMappingManager shapeMappingManager = new ShapeMappingManager();
    NodeBuilderFactory nodeBuilderFactory = new NodeBuilderFactory();

    @Override
    public GraphDTO buildGraphModel(JsonObject jsonObject) {
        try {
            Gson gson = new Gson();

            // Gson fills SequenceDiagramDTO by matching JSON keys to its field names, and
            // buildDiagram then null-checks every list it reads from the result.
            return gson.fromJson(jsonObject, SequenceDiagramDTO.class);

        } catch (Exception e) {
            log.error("Incompatible mermaid graph to POJO exception: " + e.getMessage());
            // The exception is logged and then rethrown unchanged, so callers still see the parse
            // failure. Gson's exceptions are unchecked, which is why no throws clause is needed.
            throw e;
        }
    }

    @Override
    public Diagram buildDiagram(GraphDTO diagramDto) throws IOException {
        // Precondition: diagramDto must be a SequenceDiagramDTO, as buildGraphModel returns. Any
        // other GraphDTO subtype fails here with a ClassCastException.
        SequenceDiagramDTO diagramModel = (SequenceDiagramDTO) diagramDto;
        // Create default diagram object
        Diagram diagram = this.createDefaultDiagram();

        // Setup local variables for diagram transform
        String diagramType = diagramModel.getDiagramType();
        // Any of these lists may be null. Each block below is skipped when its list is null, and
        // an empty list adds nothing.
        List<ActorDTO> actors = diagramModel.getActors();
        List<MessageDTO> messages = diagramModel.getMessages();
        List<LoopDTO> loops = diagramModel.getLoops();
        List<BoxDTO> boxes = diagramModel.getBoxes();
        List<NoteDTO> notes = diagramModel.getNotes();

        log.info("converting mermaid shapes to solmeno nodes and then adding to solmeno diagram object");

        // Iterate through each interface object, build node, then add node to diagram object
        if (boxes != null) {
            for (BoxDTO boxDTO : boxes) {
                // Determine mapping
                Mapping mapping = shapeMappingManager.getShapeMapping(boxDTO.getShape());

                // Build node
                NodeBuilder nodeBuilder = nodeBuilderFactory.getBuilder(boxDTO, mapping);
                Node graphicNode = nodeBuilder.buildNode(boxDTO, diagramType, mapping);

                // Add node to array of nodes
                diagram.getNodes().add(graphicNode);
            }
            log.info(boxes.size() + " sequence boxes added to diagram object");
        }

        if (actors != null) {
            for (ActorDTO actorDTO : actors) {
                Mapping mapping = shapeMappingManager.getShapeMapping(actorDTO.getShape());

                NodeBuilder nodeBuilder = nodeBuilderFactory.getBuilder(actorDTO, mapping);
                Node graphicNode = nodeBuilder.buildNode(actorDTO, diagramType, mapping);

                diagram.getNodes().add(graphicNode);
            }
            log.info(actors.size() + " sequence actors added to diagram object");
        }

        if (loops != null) {
            // Reverse iterate through loops array
            for (int i = loops.size() - 1; i >= 0; i--) {
                // Walking backwards appends the last loop first, so loops [A, B, C] become nodes
                // C, B, A in the node list.
                LoopDTO loopDTO = loops.get(i);
                Mapping mapping = shapeMappingManager.getShapeMapping(loopDTO.getShape());

                NodeBuilder nodeBuilder = nodeBuilderFactory.getBuilder(loopDTO, mapping);
                Node graphicNode = nodeBuilder.buildNode(loopDTO, diagramType, mapping);
                // Loops keep the explicit order carried by their DTO, unlike notes, activations,
                // lines and sequence numbers, which are marked for automatic ordering.
                graphicNode.setOrder(loopDTO.getOrder());

                diagram.getNodes().add(graphicNode);
            }
            log.info(loops.size() + " sequence loops added to diagram object");
        }

        if (notes != null) {
            for (NoteDTO noteDTO : notes) {
                Mapping mapping = shapeMappingManager.getShapeMapping(noteDTO.getShape());

                NodeBuilder nodeBuilder = nodeBuilderFactory.getBuilder(noteDTO, mapping);
                Node graphicNode = nodeBuilder.buildNode(noteDTO, diagramType, mapping);
                graphicNode.setAutoOrder(true);

                diagram.getNodes().add(graphicNode);
            }
            log.info(notes.size() + " sequence notes added to diagram object");
        }

        if (messages != null) {
            // A list keeps every line message, equal ones included, in the reverse order built
            // above.
            List<MessageDTO> messageDTOList = new ArrayList<>();

            // Reverse iterate through messages array
            for (int i = messages.size() - 1; i >= 0; i--) {
                // Walking messages backwards puts both activations and collected lines in reverse
                // input order. For [m1, m2 with activation, m3], m2's activation node is added
                // now, and the list holds m3 then m1.
                MessageDTO messageDTO = messages.get(i);

                // Messages with an activation become activation nodes; the rest are collected as lines
                if (messageDTO.getActivation() != null) {
                    ActivationDTO activationDTO = messageDTO.getActivation();
                    Mapping mapping = shapeMappingManager.getShapeMapping(activationDTO.getShape());

                    NodeBuilder nodeBuilder = nodeBuilderFactory.getBuilder(activationDTO, mapping);
                    Node graphicNode = nodeBuilder.buildNode(activationDTO, diagramType, mapping);
                    graphicNode.setAutoOrder(true);

                    // Every activation node is appended before any line node, because lines are
                    // only built in the second loop.
                    diagram.getNodes().add(graphicNode);
                } else {
                    messageDTOList.add(messageDTO);
                }

            }

            // Parse through new list of line messages
            for (MessageDTO messageDTO : messageDTOList) {
                // Lines are built by a fresh LineNodeBuilder with no start or end node given,
                // rather than through the mapping and factory used for shapes.
                LineNodeBuilder lineNodeBuilder = new LineNodeBuilder();
                Node lineGraphicNode = lineNodeBuilder.buildNode(null, null, messageDTO, diagramType, -1);
                lineGraphicNode.setAutoOrder(true);
                diagram.getNodes().add(lineGraphicNode);

                // Add sequence for each line message if sequenceVisible is true
                if (messageDTO.getSequenceVisible()) {
                    // The sequence number is wrapped as a shape DTO and built right after its
                    // line, so it follows that line in the node list.
                    BaseShapeDTO baseShapeDTO = new SequenceNumberDTO(messageDTO);

                    Mapping mapping = shapeMappingManager.getShapeMapping(baseShapeDTO.getShape());

                    NodeBuilder nodeBuilder = nodeBuilderFactory.getBuilder(baseShapeDTO, mapping);
                    Node graphicNode = nodeBuilder.buildNode(baseShapeDTO, diagramType, mapping);
                    graphicNode.setAutoOrder(true);

                    diagram.getNodes().add(graphicNode);
                }
            }
            // This count covers all messages, including those that became activation nodes rather
            // than lines.
            log.info(messages.size() + " sequence messages added to diagram object");
        }
        return diagram;
    }
}
