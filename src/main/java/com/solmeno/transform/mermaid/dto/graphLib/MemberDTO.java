package com.solmeno.transform.mermaid.dto.graphLib;

import lombok.Data;

/**
 * A class attribute; visibility starts empty so a label never begins with "null".
 */
@Data
public class MemberDTO {
    private String id;
    private String visibility = "";
    private String memberType;
    private String classifier;
    private String text;
    private String cssStyle;
}
