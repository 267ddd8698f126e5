/*
 * Stores Compartment records in the "persons" table with a name and a color, and links them to
 * Treatment records through Interval rows in a many-to-many link table. Every insert or update
 * first passes through assignColor. That step rewrites the name with TextFormatter and picks a
 * display color not yet used by other stored records whose names start with the same character.
 * The Entity-typed overrides cast and forward to the Compartment-typed methods, and init registers
 * the relation handler built from personSpec.
 */
package com.si.pillbox.dao;

import android.content.ContentValues;
import android.support.v4.content.ContextCompat;

import com.si.pillbox.PillBoxApp;
import com.si.pillbox.R;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;
import com.si.pillbox.relation.CascadingDao;
import com.si.pillbox.relation.ManyToManyRelation;
import com.si.pillbox.relation.ManyToManyRelationHandler;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Interval;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.StringPair;
import com.si.pillbox.functional.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PersonDao extends CascadingDao {

	/**
	 * Tells the relation handler which DAOs hold each side and the link rows, that a link's
	 * courseId is the other end's id, and that "person_id" is the column name for this side.
	 */
	private static final ManyToManyRelation<Compartment, Interval, Treatment> personSpec  = new ManyToManyRelation<Compartment, Interval, Treatment>() {

		@Override
		public BaseDao<Interval> getMediumDao() {
			return DatabaseManager.getInstance().getCoursePersonTable();
		}

		@Override
		public long getOtherId(Interval link) {
			return link.courseId;
		}

		@Override
		public BaseDao<Compartment> getMeDao() {
			return DatabaseManager.getInstance().getPersonTable();
		}

		@Override
		public BaseDao<Treatment> getOtherDao() {
			return DatabaseManager.getInstance().getCourseTable();
		}

		@Override
		public Interval createMedium(long meId, long otherId) {
			// Interval takes the other (course) id first and this record's id second, the reverse
			// of this method's parameter order.
			return new Interval(otherId, meId);
		}

		@Override
		public List<Treatment> getOthers(Compartment person) {
			return person.getTreatments();
		}

		@Override
		public void setOthers(Compartment person, List<Treatment> others) {
			person.setTreatments(others);
		}

		@Override
		public String getColumnName() {
			return "person_id";
		}
	};

	private List<StringPair> personColumns;

    /**
     * Color resources are tried in this order; findFreeColor stores resolved color values in the
     * record's index, not these resource ids.
     */
    private final int[] colorIds = new int[] {
        R.color.individual_color_1
      , R.color.individual_color_2
      , R.color.individual_color_3
      , R.color.individual_color_4
      , R.color.individual_color_5
      , R.color.individual_color_6
      , R.color.individual_color_7
      , R.color.individual_color_8
    };

    PersonDao() {
        super(DatabaseManager.getInstance());
    }

	private void assignColor(Compartment person) {
        person.setName(TextFormatter.capitalize(person.getName()));
        person.setIndex(findFreeColor(person));
	}

    /**
     * Returns a resolved color, not a resource id. Names must be non-empty, because the first
     * character is the grouping key, and queryAll needs this DAO open. Example: stored "Ann" has
     * color 1 and "Al" has color 2, so a new "Amy" gets color 3, while "Bob" gets color 1 because
     * no stored name starts with 'B'.
     */
    private int findFreeColor(Compartment person) {
        Map<Character, List<Compartment>> map = new TreeMap<Character, List<Compartment>>();
        Set<Compartment> allPersons = queryAll();
        for (Compartment p : allPersons) {
            // The record's own row is skipped, so its current color is not counted as taken and an
            // update can move it to a lower free color; a new record has id -1 and skips nothing.
            if (person.getEntityId() != p.getEntityId()) {
                // The key is the exact char, so 'a' and 'A' form separate groups.
                char k = p.getName().charAt(0);
                if (!map.containsKey(k))
                    map.put(k, new ArrayList<Compartment>());
                map.get(k).add(p);
            }
        }
        char k = person.getName().charAt(0);
        if (!map.containsKey(k)) {
            return ContextCompat.getColor(PillBoxApp.getAppContext(), colorIds[0]);
        } else {
            // find free color
            Set<Integer> taken = new TreeSet<Integer>();
            for (Compartment t : map.get(k)) {
                taken.add(t.getIndex());
            }
            for (int colorId : colorIds) {
                int color = ContextCompat.getColor(PillBoxApp.getAppContext(), colorId);
                if (!taken.contains(color)) {
                    return color;
                }
            }
            // When all eight colors are taken in a group, colors repeat from the first.
            return ContextCompat.getColor(PillBoxApp.getAppContext(), colorIds[0]);
        }
    }

	@Override
	public ContentValues toValues(Entity e) {
		return toValues((Compartment) e);
	}

	public ContentValues toValues(Compartment p) {
		ContentValues cv = super.toValues(p);
		cv.put("name", p.getName());
        cv.put("color", p.getIndex());
		return cv;
	}

	public Compartment readPerson(final CursorReader cursor) {
		Compartment p = (Compartment) super.readEntity(cursor);
		p.setName(cursor.getString("name"));
		p.setIndex(cursor.getInt("color"));
		return p;
	}

	@Override
	public void init() {
		addHandler(new ManyToManyRelationHandler<Compartment, Interval, Treatment>(personSpec));
	}

	@Override
	public Entity readEntity(CursorReader cursor) {
		return readPerson(cursor);
	}

    public Compartment createPerson() {
		return new Compartment();
	}

	@Override
	public long insert(Entity e) {
		return insertPerson((Compartment) e);
	}

    @Override
    public boolean update(Entity e) {
        return updatePerson((Compartment) e);
    }

    @Override
	public List<StringPair> columns() {
		// Built once per instance. The name column is unique, so SQLite rejects a second row with
		// the same name.
		if (personColumns == null) {
			personColumns = super.columns();
			personColumns.add(new StringPair("name", " text unique"));
            personColumns.add(new StringPair("color", " integer"));
		}
		return personColumns;
	}

	public long insertPerson(Compartment person) {
        // Name and color are recomputed on every save, so the caller's values for both are
        // replaced.
        assignColor(person);
		return super.insert(person);
	}

    public boolean updatePerson(Compartment person) {
        assignColor(person);
        return super.update(person);
    }

	@Override
	public String tableName() {
		return "persons";
	}

    @Override
    public Entity newEntity() {
        return createPerson();
    }
}
