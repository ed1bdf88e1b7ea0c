package org.example.prommo.model;

/** Category a skill belongs to. */
public enum SkillCategory {
    /**
     * Each constant is a grouping used by Skill.getCategory().
     */
    COMBAT,
    MAGIC,
    GATHERING,
    SURVIVAL,
    SOCIAL
}
