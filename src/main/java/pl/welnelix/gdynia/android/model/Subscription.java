/*
 * Represents a store subscription as a database row whose string id comes from its hash key. A
 * fresh object made from a later receipt of the same subscription therefore saves over the same
 * row. postConstruct creates the change signal, and updateWith dispatches through it whenever
 * something changed, so postConstruct must run before such an update. One read-write lock guards
 * the fields. persist and unpersist share that lock with a one-way deleted flag, so no row is
 * written after a deletion.
 */
package pl.welnelix.gdynia.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.model.Marketplace;
import pl.welnelix.gdynia.android.persistence.Persistable;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.persistence.PostConstruct;
import pl.welnelix.gdynia.android.purchasing.Receipt;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.ModificationKey;

/**
 * A store subscription, made from a purchase receipt. The row id is built from the fields of
 * the hash key, so saving a fresh object made from a later receipt of the same subscription
 * updates the existing row. A subscription without an end date is active. Only the holder of the
 * {@link LibraryModel} key may update it.
 */
@DatabaseTable
public class Subscription implements Persistable, PostConstruct {

	/**
	 * Identifies a subscription across receipts. The end date is left out, because a later
	 * receipt of the same subscription may change it.
	 */
	public static class SubscriptionHashKey {
		private final String _productId;
		private final Marketplace _marketplace;
		private final String _purchaseToken;
		private final Date _startDate;

		SubscriptionHashKey(String productId, Marketplace marketplace, String purchaseToken, Date startDate) {
			_productId = productId;
			_marketplace = marketplace;
			_purchaseToken = purchaseToken;
			_startDate = startDate;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof SubscriptionHashKey)) {
				return false;
			}
			SubscriptionHashKey other = (SubscriptionHashKey) obj;
			// Null fields are compared null-aware through same. The marketplace is compared with
			// ==.
			return same(_productId, other._productId) && _marketplace == other._marketplace
				&& same(_purchaseToken, other._purchaseToken) && same(_startDate, other._startDate);
		}

		private static boolean same(Object a, Object b) {
			// Two nulls are equal; a null and a non-null value are not.
			return (a == null) ? b == null : a.equals(b);
		}

		@Override
		public int hashCode() {
			// Equal keys produce the same string, so this hash agrees with equals.
			return toString().hashCode();
		}

		/**
		 * Also the row id of the subscription.
		 */
		@Override
		public String toString() {
			// For product "p", token "t" and a start time of 1000 ms, the result is "p|" + the
			// marketplace + "|t|1000". A null start leaves a trailing "|", and null strings appear
			// as "null".
			return _productId + "|" + _marketplace + "|" + _purchaseToken + "|"
				+ (_startDate == null ? "" : String.valueOf(_startDate.getTime()));
		}
	}

	/**
	 * Set by static injection. That must run before the first getDao call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Built on the first getDao call and reused afterwards.
	 */
	static Dao<Subscription, String> _dao = null;

	public static Dao<Subscription, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Subscription.class);
		}
		return _dao;
	}

	@Inject SignalFactory _signalFactory;
	@Inject LibraryModel _libraryModel;

	/**
	 * Guards the mutable fields. persist takes the read side and unpersist the write side.
	 */
	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private final Lock _readLock = _lock.readLock();
	private final Lock _writeLock = _lock.writeLock();

	private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
	/**
	 * Makes shouldPostConstruct return false after the first postConstruct.
	 */
	private boolean _hasPostConstructed = false;
	/**
	 * Set once by unpersist and never cleared, so persist writes nothing afterwards.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	/**
	 * Holds the hash key string, never a database-generated value.
	 */
	@DatabaseField(columnName = "id", id = true)
	protected String _id;

	@DatabaseField(columnName = "productId")
	protected String _productId;

	@DatabaseField(columnName = "marketplace")
	protected Marketplace _marketplace;

	@DatabaseField(columnName = "purchaseToken")
	protected String _purchaseToken;

	@DatabaseField(columnName = "userId")
	protected String _userId;

	@DatabaseField(columnName = "startDate")
	protected Date _startDate;

	@DatabaseField(columnName = "endDate")
	protected Date _endDate;

	/**
	 * Constructor required by ORMLite.
	 */
	Subscription() {
	}

	/**
	 * Use {@link FolioFactory#createSubscription(Receipt)}.
	 */
	Subscription(Receipt receipt) {
		_productId = receipt.productId;
		_marketplace = receipt.marketplace;
		_purchaseToken = receipt.purchaseToken;
		_userId = receipt.userId;
		_startDate = receipt.subscriptionStartDate;
		_endDate = receipt.subscriptionEndDate;
		// Computed after every key field is set. Because the end date is left out of the key, a
		// later receipt that only extends the subscription gets the same id.
		_id = getHashKey().toString();
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		// Until this runs, getChangedSignal returns null and a changing updateWith has no signal
		// to dispatch on.
		_changedSignal = _signalFactory.<List<PropertyChange<Subscription>>>createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	public SubscriptionHashKey getHashKey() {
		_readLock.lock();
		try {
			// Builds a new key from the current fields on every call.
			return new SubscriptionHashKey(_productId, _marketplace, _purchaseToken, _startDate);
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the end date, or null while the subscription is active
	 */
	public Date getEndDate() {
		_readLock.lock();
		try {
			return _endDate;
		} finally {
			_readLock.unlock();
		}
	}

	public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
		return _changedSignal;
	}

	/**
	 * Takes the changing data (end date, user) from a later receipt of this subscription. It does
	 * not save.
	 *
	 * @return true if anything changed
	 */
	public boolean updateWith(ModificationKey pKey, Receipt receipt) {
		if (!_libraryModel.validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
		List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
		_writeLock.lock();
		try {
			Date endDate = receipt.subscriptionEndDate;
			// Compares null-aware. Two nulls are no change, while a stored null and a dated
			// receipt record a change from active to ended.
			if ((endDate == null) ? _endDate != null : !endDate.equals(_endDate)) {
				changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, endDate));
				_endDate = endDate;
			}
			String userId = receipt.userId;
			if ((userId == null) ? _userId != null : !userId.equals(_userId)) {
				changes.add(new PropertyChange<Subscription>(this, "userId", _userId, userId));
				_userId = userId;
			}
		} finally {
			_writeLock.unlock();
			// Listeners are notified after the write lock is released.
			if (!changes.isEmpty()) {
				_changedSignal.dispatch(changes);
			}
		}
		return !changes.isEmpty();
	}

	/**
	 * Writes the row, unless it was deleted.
	 */
	public void persist() throws SQLException {
		// The read lock lets several persists run together but excludes unpersist, so a delete
		// cannot interleave with a write.
		_readLock.lock();
		try {
			if (!_unpersisted.get()) {
				getDao().createOrUpdate(this);
			}
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Deletes the row once; after that persist writes nothing.
	 */
	public void unpersist() throws SQLException {
		_writeLock.lock();
		try {
			// The flag is set before the delete. If the delete throws, persist still writes
			// nothing afterwards and the delete is not retried.
			if (!_unpersisted.getAndSet(true)) {
				getDao().delete(this);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public String toString() {
		return "[Subscription " + _id + "]";
	}
}
