/*
 * Implements a charge-and-release gun on top of GunBullet's bullet pool. update(trigger) is meant
 * to be called once per frame and runs a state machine: READY, then CHARGING, CHARGED, OVER and
 * RELOADING, all sharing one countdown in gunChargeCount that drops by the frame's time step.
 * Letting go of the trigger while charging fires with a mass scaled by the charge ratio. Letting
 * go after a full charge fires at full mass, and letting go after an overcharge only starts the
 * reload. Each step also rebuilds the gauge string that getGage returns, and draw() picks its flag
 * from the current state.
 */
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Properties;

/**
 * 充電火砲
 * 溜めて打つ。
 */
final class GunCharge extends GunBullet {

	/** コンストラクタ用ビルダ */
	static class BuilderGunCharge extends BuilderGunBullet {
		/** 充電時間 */
		private double chargeCountToFull = 1.0;

		/** 暴発時間 */
		private double chargeCountToOver = 4.0;

		/** リロード時間 */
		private double chargeCountToReload = 1.0;

		/** 充電のサウンド */
		private String chargingSound = "charge.wav";

		/** 暴発のサウンド */
		private String chargeOverSound = "chargeOver.wav";

		/** 満充電時の弾丸質量 */
		private double chargeBulletMass;

		/**
		 * 砲の既定値を設定
		 */
		BuilderGunCharge() {
			fireInterval(0.125);
			bulletTimeToLive(1.0);
			trailTimeLengthSec(0.0625);
			// bulletMass also sets this builder's full-charge mass to 8.0.
			bulletMass(8.0);
			bulletCoefficientOfRestitution(0.5);
			bulletInertia(1.0);
			bulletDurability(1.0);
			muzzleSpeedPerSec(256.0);
			magazineCapacity(1);
			reloadTime(1.0);
			setMuzzleDirectionOffset(0.0, 0.0, -1.0);
			muzzlePositionOffset(0.0, 0.0, -1.0);
			soundFire("weapon2.wav");
			soundReload("reload2.wav");
		}

		@Override
		final BuilderGunCharge bulletMass(double bulletMass) {
			super.bulletMass(bulletMass);
			// The full-charge mass applies only to GunCharge instances built from this builder.
			chargeBulletMass = bulletMass;
			return this;
		}

		/**
		 * 充電時間を登録
		 * @param chargeCountToFull 充電時間[秒]
		 */
		final BuilderGunCharge chargeCountToFull(double chargeCountToFull) {
			this.chargeCountToFull = chargeCountToFull;
			return this;
		}

		/**
		 * 暴発時間を登録
		 * @param chargeCountToOver 暴発に至る時間[秒]
		 */
		final BuilderGunCharge chargeCountToOver(double chargeCountToOver) {
			this.chargeCountToOver = chargeCountToOver;
			return this;
		}

		/**
		 * リロード時間を登録
		 * @param chargeCountToReload 発射から再ロードに至る時間[秒]
		 */
		final BuilderGunCharge chargingSound(double chargeCountToReload) {
			// This overload takes a double and stores the reload countdown, while the String
			// overload below sets the charging sound; Java picks between them only by the argument
			// type.
			this.chargeCountToReload = chargeCountToReload;
			return this;
		}

		/**
		 * 充電サウンドを登録
		 * @param chargingSound サウンドファイル名
		 */
		final BuilderGunCharge chargingSound(String chargingSound) {
			this.chargingSound = chargingSound;
			return this;
		}

		/**
		 * 暴発サウンドを登録
		 * @param chargeOverSound サウンドファイル名
		 */
		final BuilderGunCharge chargeOverSound(String chargeOverSound) {
			this.chargeOverSound = chargeOverSound;
			return this;
		}
	}

	/** 充電状態 */
	private GunState gunChargeState = GunState.READY;

	/** 現在の状態の残り時間[秒] */
	private double gunChargeCount;

	/** 充電表示文字列 */
	private String gunChargeGage = "********";

	/** 満充電時の弾丸質量 */
	private double gunChargeBulletMass = 1.0;

	/** この秒数で弾丸質量が満タンになる */
	double chargeCountToFull = 1.0;

	/** 満充電から暴発までの秒数 */
	double chargeCountToOver = 4.0;

	/** この秒数でリロード完了 */
	double chargeCountToReload = 1.0;

	/** 充電効果音 */
	private AudioEngine charge = AudioEngine.getInstance(null, null, "charge.wav");

	/** 暴発効果音 */
	private AudioEngine chargeOver = AudioEngine.getInstance(null, null, "chargeOver.wav");

	/**
	 * @param builder 設定パラメータ
	 */
	GunCharge(BuilderGunCharge builder) {
		super(builder);
		final String method = getClass().getName() + "#(GunCharge.BuilderGunCharge)";
		setAutoReload(true);
		gunChargeBulletMass = builder.chargeBulletMass;
		setChargeCountToFull(builder.chargeCountToFull);
		setChargeCountToOver(builder.chargeCountToOver);
		setChargeCountToReload(builder.chargeCountToReload);
		// The field initializers have already loaded the default sound names; these calls replace
		// them with the builder's choices, which may be the same names.
		charge = AudioEngine.getInstance(null, null, builder.chargingSound);
		chargeOver = AudioEngine.getInstance(null, null, builder.chargeOverSound);
		// 弾形状大砲砲弾の設定
		setBulletModels(game.getCannonModelOwn());
		///////////////////////////////////////////////////////
		// ファイル(自分のクラス名.properties)設定があるか。無くてもデフォルト設定ですむ。
		final Properties properties = new Properties();
		// The file name is relative to the working directory. A missing file keeps the builder's
		// muzzle offset. A malformed number throws inside Double.valueOf before
		// setMuzzlePositionOffset runs, so that case is only logged and the earlier offset also
		// stays.
		try (final FileReader reader = new FileReader(getClass().getName() + ".properties")) {
			properties.load(reader);
			// 銃口位置のオフセット
			final double offsetX = Double.valueOf(properties.getProperty("gunChargeOffsetX", "0"));
			final double offsetY = Double.valueOf(properties.getProperty("gunChargeOffsetY", "0"));
			final double offsetZ = Double.valueOf(properties.getProperty("gunChargeOffsetZ", "0"));
			setMuzzlePositionOffset(offsetX, offsetY, offsetZ);
		} catch (FileNotFoundException e) {
			// 設定ファイルが存在しないときはBuilderでの設定のまま。
		} catch (Exception e) {
			System.err.println(method + " exception " + e);
		}
		///////////////////////////////////////////////////////
		setSoundFire(builder.soundFileFire);
		setSoundReload(builder.soundFileReload);
		gunChargeState = GunState.READY;
		gunChargeGage = "********";
		System.out.println(method + " end");
	}

	/**
	 * 充電火砲を駆動
	 * @param triggerCanon 発射指示
	 * @return 状態のsummary[0;1]。0:リロード実行、1:直後から発射、0.x:充電またはリロードx割完了。
	 */
	final double update(boolean triggerCanon) {
		// The countdown drops before the switch, so a count set during this step starts shrinking
		// on the next call. Outside CHARGING, CHARGED and RELOADING it keeps going negative until
		// a state sets it again.
		gunChargeCount -= game.getTimeStepSecond();
		updateTimeElapsedAfterFire();
		double ratio = 1.0;
		switch (gunChargeState) {
		case READY:
			// Starting a charge loads the full-charge time into the countdown; holding the trigger
			// keeps the gun in CHARGING.
			if (triggerCanon) {
				gunChargeState = GunState.CHARGING;
				gunChargeCount = chargeCountToFull;
				if (charge != null) {
					charge.play();
				}
			}
			gunChargeGage = "********";
			ratio = 1.0;
			break;
		case CHARGING:
			// This is the fraction of the charge time already spent: with chargeCountToFull 1.0
			// and 0.25 s left, ratio = 0.75.
			ratio = (chargeCountToFull - gunChargeCount) / chargeCountToFull;
			// Reaching zero moves to CHARGED and restarts the countdown with the time allowed
			// before an overcharge. break skips the release check, so a release in this same step
			// is handled on the next call.
			if (gunChargeCount <= 0.0) {
				gunChargeState = GunState.CHARGED;
				gunChargeCount = chargeCountToOver;
				gunChargeGage = "########";
				ratio = 1.0;
				break;
			}
			if (!triggerCanon) {
				if (charge != null) {
					charge.stop();
				}
				// A partial charge fires at half the scaled mass: with full mass 8.0 and ratio
				// 0.75 the shot weighs 8.0 * 0.75 * 0.5 = 3.0.
				setBulletMass(gunChargeBulletMass * ratio * 0.5);
				fire();
				gunChargeState = GunState.RELOADING;
				gunChargeCount = chargeCountToReload;
			}
			// substring needs Own.GUN_READY_GAGE_WIDTH * ratio to lie between 0 and 8. Here ratio
			// is below 1, because a spent countdown has already left this case.
			gunChargeGage = ">>>>>>>>".substring(0, (int)(Own.GUN_READY_GAGE_WIDTH * ratio));
			break;
		case CHARGED:
			// When the hold time runs out the state becomes OVER. The release check below still
			// runs in this step, so a release at that moment fires at full mass and goes to
			// RELOADING.
			if (gunChargeCount <= 0.0) {
				if (chargeOver != null) {
					if (charge != null) {
						charge.stop();
					}
					chargeOver.play();
				}
				gunChargeState = GunState.OVER;
			}
			if (!triggerCanon) {
				if (charge != null) {
					charge.stop();
				}
				setBulletMass(gunChargeBulletMass);
				fire();
				gunChargeState = GunState.RELOADING;
				gunChargeCount = chargeCountToReload;
			}
			gunChargeGage = "########";
			ratio = 1.0;
			break;
		case OVER:
			// Releasing after an overcharge starts the reload without calling fire(), so no bullet
			// leaves the gun.
			if (!triggerCanon) {
				gunChargeState = GunState.RELOADING;
				gunChargeCount = chargeCountToReload;
			}
			gunChargeGage = "xxxxxxxx";
			ratio = 1.0;
			break;
		case RELOADING:
			// min keeps the ratio at 1 once the countdown is spent. With a 1.0 s reload and 0.4 s
			// left it is 0.6, so the gauge shows about 60% of its width.
			ratio = Math.min((chargeCountToReload - gunChargeCount) / chargeCountToReload, 1.0);
			if (gunChargeCount <= 0.0) {
				if (charge != null) {
					charge.stop();
				}
				if (chargeOver != null) {
					chargeOver.stop();
				}
				// The reload sound plays once, on the step that returns the gun to READY. Charge
				// and overcharge sounds are stopped first so none carries over.
				if (soundReload != null) {
					soundReload.play();
				}
				gunChargeState = GunState.READY;
			}
			gunChargeGage = "--------".substring(0, (int)(Own.GUN_READY_GAGE_WIDTH * ratio));
			break;
		default:
			ratio = 1.0;
			break;
		}
		// READY, CHARGED, OVER and the finished reload all report 1.0. Only CHARGING and an
		// unfinished RELOADING report a fraction.
		return ratio;
	}

	@Override
	final void draw() {
		// Only the charging states pass true to the superclass draw; every other state passes
		// false.
		switch (gunChargeState) {
		case CHARGING:
		case CHARGED:
			super.draw(true);
			break;
		default:
			super.draw(false);
			break;
		}
	}

	/**
	 * 充電の音を設定。
	 * @param filename 充電の音。nullや空の時は変更しない。
	 * @return 設定出来れば真
	 */
	final boolean setSoundCharge(final String filename) {
		final String method = getClass().getName() + "#setSoundCharge(" + filename + ")";

		System.out.println(method + " start");
		boolean result = false;
		// A null or empty name, or a sound that cannot be loaded, leaves the current sound in
		// place and returns false. In every case the current charge sound is stopped.
		if (filename != null && !filename.isEmpty()) {
			final AudioEngine tmp = AudioEngine.getInstance(Game.getInstance().getStage().getRootElementCommon(), Game.getInstance().getStage().getRootElement(), filename);
			if (tmp != null) {
				charge = tmp;
				result = true;
			}
		}
		if (charge != null) {
			charge.stop();
		}
		System.out.println(method + " return " + result);
		return result;
	}

	/**
	 * 充電完了オーバーの音を設定。
	 * @param filename 充電完了オーバーの音。nullや空の時は変更しない。
	 * @return 設定出来れば真
	 */
	final boolean setSoundChargeOver(final String filename) {
		final String method = getClass().getName() + "#setSoundChargeOver(" + filename + ")";

		System.out.println(method + " start");
		boolean result = false;
		// Follows the same rules as setSoundCharge, applied to the overcharge sound.
		if (filename != null && !filename.isEmpty()) {
			final AudioEngine tmp = AudioEngine.getInstance(Game.getInstance().getStage().getRootElementCommon(), Game.getInstance().getStage().getRootElement(), filename);
			if (tmp != null) {
				chargeOver = tmp;
				result = true;
			}
		}
		if (chargeOver != null) {
			chargeOver.stop();
		}
		System.out.println(method + " return " + result);
		return result;
	}

	final String getGage() {
		return gunChargeGage;
	}

	/**
	 * 最大充電時間を設定。
	 * @param chargeCountToFull 最大充電時間[秒]
	 */
	final void setChargeCountToFull(double chargeCountToFull) {
		// update copies this into the countdown only when a charge starts, but the CHARGING ratio
		// divides by the current value on every step.
		this.chargeCountToFull = chargeCountToFull;
	}

	/**
	 * 暴発時間を設定。
	 * @param chargeCountToOver 最大充電から暴発までの時間。
	 */
	final void setChargeCountToOver(double chargeCountToOver) {
		this.chargeCountToOver = chargeCountToOver;
	}

	/**
	 * リロード時間を設定。
	 * @param chargeCountToReload リロード時間[秒]
	 */
	final void setChargeCountToReload(double chargeCountToReload) {
		// RELOADING divides by this value to get its ratio, and the countdown picks it up on the
		// next shot or release.
		this.chargeCountToReload = chargeCountToReload;
	}
}
