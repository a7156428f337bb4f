/*
 * Holds the parts of a sequence diagram on top of the common graph data. Boxes, actors, loops and
 * messages start as empty lists, while notes stays null until it is set.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.solmeno.transform.mermaid.dto.GraphDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class SequenceDiagramDTO extends GraphDTO {
    private List<BoxDTO> boxes = new ArrayList<>();
    private List<ActorDTO> actors = new ArrayList<>();
    private List<NoteDTO> notes;
    private List<LoopDTO> loops = new ArrayList<>();
    private List<MessageDTO> messages = new ArrayList<>();
}
