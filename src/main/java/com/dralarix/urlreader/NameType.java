/*
 * A mutable record of one NetBIOS name together with its group and node types.
 */
package com.dralarix.urlreader;

/**
 * One name of a NetBIOS node status answer. name starts empty, because
 * NbnsStatusResponse.getNodeName appends the name's characters to it.
 */
class NameType {
    String name = "";
    NbnsStatusResponse.GroupType groupType;
    NbnsStatusResponse.NodeType nodeType;
}
