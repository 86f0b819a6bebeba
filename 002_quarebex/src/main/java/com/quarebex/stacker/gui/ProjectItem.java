/*
 * Holds one StackResult and returns its description from toString, so any view that renders items
 * by toString shows that text.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.StackResult;

/**
 * Wraps a project, shown by its description.
 */
public class ProjectItem
    {
    StackResult project;

    public ProjectItem( StackResult p )
        {
        project = p;
        }

    public String toString()
        {
        return project.getDescription();
        }

    public StackResult getProject()
        {
        return project;
        }
    }
