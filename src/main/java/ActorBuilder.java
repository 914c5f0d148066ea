public final class ActorBuilder {

	/**
	 * Always returns three slots; slot j is built from column 3 + 2j, so columns 3, 5 and 7 are
	 * read.
	 */
	public static BodyPart[] buildActorGroup(byte actorId) {
		BodyPart[] g = new BodyPart[3];
		// A part is created only where its own entry is set; an unset (negative) entry leaves its
		// slot empty.
		for (byte j = 0; j < 3; ++j)
			if (GameDataLoader.effectStats[actorId][0x3 + (j << 1)] >= 0)
				g[j] = createActor(GameDataLoader.effectStats[actorId][0x3 + (j << 1)]);
		return g;
	}

	public static final BodyPart createActor(short id) {
		BodyPart actor = new BodyPart();
		actor.id = id;
		return actor;
	}

}
