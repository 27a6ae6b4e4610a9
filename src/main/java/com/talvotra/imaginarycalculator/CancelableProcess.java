/*
 * Runs a listener's process() on an AsyncTask background thread and lets the user stop it. A
 * progress dialog appears only if the run is still going after one second. The dialog's Stop
 * button and its cancel both call task.cancel(true), and the computation notices through
 * checkCancel, which throws CancelException. When the task ends, the flags are reset, the listener
 * gets finish(result) or cancelled(), and the dialog is dismissed. start must run before the
 * dialog's buttons or checkCancel can reach the task.
 */
package com.talvotra.imaginarycalculator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class CancelableProcess {

	private ProgressDialog progressDialog;
	private ProcessListener processListener;
	private Map<String, Object> param = new HashMap<String, Object>();								// パラメータ

	/** キャンセル可能フラグ */
	private boolean cancelableFlg = false;

	/** 処理実行中フラグ */
	private boolean runningFlg = false;

	private Context context;
	/**
	 * Replaced by each call to start.
	 */
	AsyncTask<String, String, Boolean> task;

	public CancelableProcess(final Context context) {

		this.context = context;

		progressDialog = new ProgressDialog(this.context);
		progressDialog.setCanceledOnTouchOutside(false);									// タップアウトを無効設定
		progressDialog.setTitle(R.string.calculating_title);
		progressDialog.setMessage(context.getString(R.string.calculating_message));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_stop),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel(true) only marks the task cancelled and interrupts its thread;
						// the calculation stops when its next checkCancel call sees isCancelled().
						task.cancel(true);
					}
				});
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	task.cancel(true);
            }
        });

	}

	public Context getContext() {
		return context;
	}

	/**
	 * プロセス監視者をセットします
	 *
	 * @param processListener
	 */
	public void setProcessListener(ProcessListener processListener) {
		this.processListener = processListener;
	}

	/**
	 * 処理キャンセル可能フラグを設定します
	 *
	 * @param isCancelable
	 */
	public void setCancelableFlg(boolean isCancelable) {
		this.cancelableFlg = isCancelable;
	}

	/**
	 * パラメータを設定します
	 *
	 * @param key
	 * @param value
	 */
	public void putParam(String key, Object value) {
		this.param.put(key, value);
	}

	/**
	 * パラメータを取得します
	 *
	 * @param key
	 * @return パラメータの値
	 */
	public Object getParam(String key) {
		return this.param.get(key);
	}

	/**
	 * パラメータをクリアします
	 */
	public void clearParam() {
		this.param.clear();
	}

	/**
	 * 処理が実行中かどうかを判定します
	 *
	 * @return true:実行中、false:非実行中
	 */
	public boolean isRunning() {
		return runningFlg;
	}

	/**
	 * 処理を開始します
	 */
	public void start() {

		// Cancellation stays armed until the first CancelException or the end of the run.
		this.cancelableFlg = true;
		Calculate.setCancelableProcess(this);

		task = new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {

				// 実行中フラグをTrueに設定
				runningFlg = true;
				boolean finished = false; // 実行処理が完了した際のフラグ

				// A LargeValueException ends the run with finished false, which is reported
				// through finish; a CancelException follows a cancel, after which AsyncTask calls
				// onCancelled instead of onPostExecute.
				try {

					if (CancelableProcess.this.processListener != null) {
						processListener.process();
					}

					finished = true; // 実行完了のフラグ

				} catch (CancelException | LargeValueException e) {
				}

				return finished; // 実行完了フラグをreturn
			}

			@Override
			protected void onPreExecute() {

				// 処理が1秒以上かかる場合のみダイアログを表示
				final Handler handler = new Handler();
				// The Handler binds to the UI thread, where onPreExecute runs, so the dialog is
				// shown there.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(runningFlg) {
							progressDialog.show();
						}
					}
				}, 1000);
			}

			@Override
			protected void onPostExecute(final Boolean result) {

				runningFlg = false;
				cancelableFlg = false;

				// 終了をListenerに通知
				if (processListener != null) {
					processListener.finish(result);
				}

				// Runs shorter than a second never showed the dialog.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();

				runningFlg = false;
				cancelableFlg = false;

				// キャンセルをListenerに通知
				if (processListener != null) {
					processListener.cancelled();
				}

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};

		// 実行
		task.execute();
	}

	/**
	 * 処理がキャンセルされていれば、CancelException を投げる
	 * @throws CancelException 
	 */
	public void checkCancel() throws CancelException {
		// The flag confines throwing to an armed run, so only one CancelException is raised per
		// cancel.
		if (cancelableFlg && task.isCancelled()) {
			cancelableFlg = false;		// 処理中断のため、以後はフラグをOFFにしておく
			throw new CancelException();
		}
	}
}
