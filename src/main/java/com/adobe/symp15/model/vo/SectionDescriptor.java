/*
 * Serializable holder for a section's name and server version, both null until set.
 */
package com.adobe.symp15.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
    public String name = null;
    public Integer serverVersion = null;
}
