/*
 * Lists the finale phases in the order they run, with helpers that group phases for elimination
 * rules, blade restrictions, boss and restock handling, stage numbers and combat timeouts.
 */
package com.jalsaza.finale;

/**
 * Ordered phases of Thorium Nexus's final event.
 */
public enum FinaleState {
    NOT_STARTED, PREPARING, ASCENSION, PLANET_ARRIVAL,
    BOSS_SUMMONING, BOSS_FIGHT, BOSS_DEATH, DOMAIN_RESTOCK,
    HARDCORE_BATTLE, FINAL_RESTOCK, WEAPON_REPLACEMENT,
    FINAL_FFA, FINAL_TWO, FINAL_DUEL, WINNER_CROWNED,
    SPACESHIP_TELEPORT, COMPLETED;

    public boolean elimination() {
        return this == HARDCORE_BATTLE || this == FINAL_FFA || this == FINAL_DUEL;
    }

    /** Blades are restricted from weapon replacement through the final duel. */
    public boolean bladesRestricted() {
        return this == WEAPON_REPLACEMENT || this == FINAL_FFA
                || this == FINAL_TWO || this == FINAL_DUEL;
    }

    public boolean bossEncounter() {
        return this == BOSS_SUMMONING || this == BOSS_FIGHT || this == BOSS_DEATH;
    }

    public boolean restock() {
        return this == DOMAIN_RESTOCK || this == FINAL_RESTOCK;
    }

    /** Teams play as solo competitors from the final restock until completion. */
    public boolean soloTeams() {
        // Relies on declaration order: every phase from FINAL_RESTOCK up to but not including
        // COMPLETED qualifies, so inserting a constant in that range changes this result.
        return this.ordinal() >= FINAL_RESTOCK.ordinal()
                && this.ordinal() < COMPLETED.ordinal();
    }

    public int officialStage() {
        // Maps phases to numbered stages 1 to 7; NOT_STARTED, PREPARING and every phase after
        // FINAL_DUEL give 0.
        return switch (this) {
            case ASCENSION -> 1;
            case PLANET_ARRIVAL, BOSS_SUMMONING, BOSS_FIGHT, BOSS_DEATH -> 2;
            case DOMAIN_RESTOCK -> 3;
            case HARDCORE_BATTLE -> 4;
            case FINAL_RESTOCK, WEAPON_REPLACEMENT -> 5;
            case FINAL_FFA -> 6;
            case FINAL_TWO, FINAL_DUEL -> 7;
            default -> 0;
        };
    }

    public long combatTimeoutMs() {
        // Two minutes in HARDCORE_BATTLE, fifty seconds in FINAL_FFA and FINAL_DUEL, and 0 in
        // every other phase.
        return this == HARDCORE_BATTLE ? 120_000L
                : this == FINAL_FFA || this == FINAL_DUEL ? 50_000L : 0L;
    }
}
